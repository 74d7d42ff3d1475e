/*
 * Builds keys for cached logic results: the name echo with params x gives LogicData@echo-x.
 */
package com.af.v4.system.common.resource.constant;

/**
 * 缓存键
 */
public final class CacheKey {
    private CacheKey() {
    }

    /**
     * Logic 结果缓存键
     */
    public static String getLogicDataCacheKey(String logicName, String params) {
        return "LogicData@" + logicName + "-" + params;
    }
}
