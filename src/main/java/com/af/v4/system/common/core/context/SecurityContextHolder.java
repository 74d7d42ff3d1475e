/*
 * Keeps one map per thread for the security context; remove drops this thread's map, so a reused
 * thread starts without one.
 */
package com.af.v4.system.common.core.context;

import java.util.Map;

/**
 * 当前线程的安全上下文
 */
public final class SecurityContextHolder {
    private static final ThreadLocal<Map<String, Object>> THREAD_LOCAL = new ThreadLocal<>();

    private SecurityContextHolder() {
    }

    public static void remove() {
        THREAD_LOCAL.remove();
    }
}
