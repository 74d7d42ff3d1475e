/*
 * Exposes the environment, the application name and the version from Spring properties. The
 * version sits in a static field written by the constructor, so the static getters return null
 * until this bean has been created.
 */
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 应用信息
 */
@Service
public class ApplicationService {
    private static String appVersion;

    private final EnvType envType;
    private final String applicationName;

    public ApplicationService(@Value("${system.env}") EnvType envType,
                              @Value("${spring.application.name}") String applicationName,
                              @Value("${system.version}") String version) {
        this.envType = envType;
        this.applicationName = applicationName;
        ApplicationService.appVersion = version;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static int getAppVersionCode() {
        return buildVersionCode(appVersion);
    }

    /**
     * 版本号 a.b.c 转为可比较的整数，每段取值 0~999
     */
    public static int buildVersionCode(String version) {
        int code = 0;
        for (String part : version.split("\\.")) {
            // Each part shifts the earlier parts three decimal places: 1.10.0 gives 1010000, which
            // is above 1.9.9 at 1009009, so codes compare like versions; a non-numeric part throws
            // NumberFormatException.
            code = code * 1000 + Integer.parseInt(part);
        }
        return code;
    }

    public EnvType getEnvType() {
        return envType;
    }

    public String getApplicationName() {
        return applicationName;
    }
}
