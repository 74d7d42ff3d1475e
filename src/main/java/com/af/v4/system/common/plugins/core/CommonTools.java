/*
 * Random integers from ThreadLocalRandom in [min, max]; the bound passed is max + 1 because
 * nextInt excludes its upper bound.
 */
package com.af.v4.system.common.plugins.core;

import java.util.concurrent.ThreadLocalRandom;

/**
 * 通用工具
 */
public final class CommonTools {
    private CommonTools() {
    }

    /**
     * 取 [min, max] 间的随机整数，包含 max
     */
    public static int getRandomNumber(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }
}
