/*
 * Builds the logic registry once, in the constructor, from the classpath file logic.json. Its
 * top-level keys are aliases, and its values hold each logic's attributes. Each entry becomes a
 * LogicResource carrying its source path and its cache, cache key, time, demote and callback
 * settings, which LogicService reaches through getResource.
 */
package com.af.v4.system.common.resource.mapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

/**
 * Logic 注册表，读取类路径下的 logic.json：别名 -> {path, cache, cacheKey, time, demoteLogicName, callbackApi}
 */
@Component
public class LogicMapper extends AbstractResourceMapper<LogicMapper.LogicResource> {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogicMapper.class);
    private static final String REGISTRY = "logic.json";

    public LogicMapper() {
        super(load());
    }

    private static Map<String, LogicResource> load() {
        Map<String, LogicResource> resources = new LinkedHashMap<>();
        ClassPathResource registry = new ClassPathResource(REGISTRY);
        // Without the file, a warning is logged and the registry stays empty, so every lookup
        // returns null instead of construction failing.
        if (!registry.exists()) {
            LOGGER.warn("未找到Logic注册表：{}", REGISTRY);
            return resources;
        }
        // The registry is read through CommonResource, so a read error surfaces as
        // UncheckedIOException and bad JSON as a JSONException.
        JSONObject logics = new JSONObject(new CommonResource(REGISTRY, REGISTRY).getSource());
        for (String alias : logics.keySet()) {
            resources.put(alias, new LogicResource(alias, logics.getJSONObject(alias)));
        }
        return resources;
    }

    @Override
    public String getResType() {
        return "Logic";
    }

    @Override
    public boolean isSupportCompile() {
        return true;
    }

    /**
     * Logic 资源及其缓存、降级、回调属性
     */
    public static class LogicResource extends CommonResource {
        private final boolean cache;
        private final String cacheKey;
        private final long time;
        private final String demoteLogicName;
        private final boolean callbackApi;

        public LogicResource(String alias, JSONObject attrs) {
            // path is required, since getString throws JSONException when it is absent. The other
            // attributes fall back to false, null or 0, so an entry holding only path has caching
            // off, no cache key and time 0.
            super(alias, attrs.getString("path"));
            this.cache = attrs.optBoolean("cache");
            this.cacheKey = attrs.optString("cacheKey", null);
            this.time = attrs.optLong("time");
            this.demoteLogicName = attrs.optString("demoteLogicName", null);
            this.callbackApi = attrs.optBoolean("callbackApi");
        }

        public boolean isCache() {
            return cache;
        }

        public String getCacheKey() {
            return cacheKey;
        }

        public long getTime() {
            return time;
        }

        public String getDemoteLogicName() {
            return demoteLogicName;
        }

        public boolean isCallbackApi() {
            return callbackApi;
        }
    }
}
