/*
 * Collects every UpgradePathExecutor bean; getAllExecutor resolves them afresh on each call,
 * sorted by Spring order annotations or the Ordered interface.
 */
package com.af.v4.system.runtime.upgrade;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * 提供应用中所有的升级步骤
 */
@Component
public class BaseUpgradeAppBootstrap {
    private final ObjectProvider<UpgradePathExecutor> executors;

    public BaseUpgradeAppBootstrap(ObjectProvider<UpgradePathExecutor> executors) {
        this.executors = executors;
    }

    public List<UpgradePathExecutor> getAllExecutor() {
        return executors.orderedStream().toList();
    }
}
