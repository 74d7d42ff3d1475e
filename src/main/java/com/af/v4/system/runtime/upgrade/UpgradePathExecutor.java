/*
 * A single upgrade step to a target version; targetVersionCode turns that version into the integer
 * from ApplicationService.buildVersionCode, so steps can be compared numerically.
 */
package com.af.v4.system.runtime.upgrade;

import com.af.v4.system.common.core.service.ApplicationService;

/**
 * 升级步骤：升级到目标版本
 */
public interface UpgradePathExecutor {
    /**
     * 目标版本，格式 a.b.c
     */
    String targetVersion();

    default int targetVersionCode() {
        return ApplicationService.buildVersionCode(targetVersion());
    }

    /**
     * 执行升级
     */
    void upgrade();
}
