/*
 * Loads a named configuration from the classpath file liuli/<name>.json and parses it as a JSON
 * object.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;

import org.json.JSONObject;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;

/**
 * 配置服务。
 * 替身（stand-in）：配置中心在此无法获得，配置从类路径 liuli/{配置名}.json 读取。
 */
@Service
public class LiuLiConfigService {
    private static final String FOLDER = "liuli/";

    /**
     * 获取配置
     *
     * @param configName 配置名
     * @param isThrowExp 配置不存在时是否抛出异常，否则返回 null
     */
    public JSONObject get(String configName, boolean isThrowExp) {
        String path = FOLDER + configName + ".json";
        // A missing file ends in a ServiceException with code 404 or in null, as isThrowExp asks;
        // a file holding invalid JSON throws from the JSONObject constructor instead.
        if (!new ClassPathResource(path).exists()) {
            if (isThrowExp) {
                throw new ServiceException("配置不存在：" + configName, 404);
            }
            return null;
        }
        return new JSONObject(new AbstractResourceMapper.CommonResource(configName, path).getSource());
    }
}
