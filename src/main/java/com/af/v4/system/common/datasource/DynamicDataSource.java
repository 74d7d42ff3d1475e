/*
 * Holds the data source name chosen for the current thread; clearDataSource removes this thread's
 * choice.
 */
package com.af.v4.system.common.datasource;

/**
 * 当前线程选用的数据源
 */
public final class DynamicDataSource {
    private static final ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

    private DynamicDataSource() {
    }

    public static void clearDataSource() {
        DATA_SOURCE.remove();
    }
}
