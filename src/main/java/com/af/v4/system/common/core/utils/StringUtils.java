/*
 * String helpers; isEmpty treats null and zero-length strings alike, but not whitespace.
 */
package com.af.v4.system.common.core.utils;

/**
 * 字符串工具类
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
