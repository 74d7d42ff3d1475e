/*
 * Base for registries that map an alias to a resource file on the classpath; subclasses pass in
 * the filled map and name their resource type. The map is stored as given, so getAllMap exposes
 * that same map, and getResource returns null for an unknown alias.
 */
package com.af.v4.system.common.resource.mapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.core.io.ClassPathResource;

/**
 * 资源注册表基类
 *
 * @param <T> 资源类型
 */
public abstract class AbstractResourceMapper<T extends AbstractResourceMapper.CommonResource> {
    /**
     * 当前线程是否处于资源检查中
     */
    public static final ThreadLocal<Boolean> RESOURCE_CHECK_FLAG = new ThreadLocal<>();

    /**
     * 别名 -> 资源
     */
    private final Map<String, T> resources;

    protected AbstractResourceMapper(Map<String, T> resources) {
        this.resources = resources;
    }

    /**
     * 资源类型名
     */
    public abstract String getResType();

    /**
     * 资源是否可编译
     */
    public abstract boolean isSupportCompile();

    public Map<String, T> getAllMap() {
        return resources;
    }

    public T getResource(String alias) {
        return resources.get(alias);
    }

    /**
     * 资源：别名与类路径下的源文件
     */
    public static class CommonResource {
        private final String alias;
        private final String path;

        public CommonResource(String alias, String path) {
            this.alias = alias;
            this.path = path;
        }

        public String getAlias() {
            return alias;
        }

        public String getPath() {
            return path;
        }

        /**
         * 读取源文件内容，文件不存在时抛出 UncheckedIOException
         */
        public String getSource() {
            // Reads the whole file as UTF-8 on every call, with no caching; try-with-resources
            // closes the stream.
            try (InputStream in = new ClassPathResource(path).getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                // A missing file shows up as a FileNotFoundException from getInputStream, which is
                // an IOException, so it is rethrown unchecked here as well.
                throw new UncheckedIOException(e);
            }
        }
    }
}
