/*
 * Brings this application's stored data up to the running version at startup by running registered
 * upgrade steps in ascending order of target version code. The last applied version is kept in
 * Redis under a key built from the application name. Each step's target version is written there
 * as soon as that step succeeds, so a later start resumes after the last completed step. A failing
 * step stops startup with a ServiceException.
 */
package com.af.v4.system.runtime.upgrade;

import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.service.ApplicationService;
import com.af.v4.system.common.redis.RedisService;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * 版本升级路径管理
 * <p/>
 */
@Component
public final class UpgradePathManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpgradePathManager.class);

    /**
     * Sorted by target version code so that iteration runs steps from oldest to newest; static, so
     * it is shared by every instance.
     */
    private static final TreeMap<Integer, UpgradePathExecutor> UPGRADE_PATH_EXECUTORS = new TreeMap<>();

    private final RedisService redisService;

    private final ApplicationService applicationService;

    private final BaseUpgradeAppBootstrap bootstrap;

    public UpgradePathManager(RedisService redisService, ApplicationService applicationService,
                              BaseUpgradeAppBootstrap bootstrap) {
        this.redisService = redisService;
        this.applicationService = applicationService;
        this.bootstrap = bootstrap;
    }

    /**
     * 注册路径执行器对象.
     *
     * @param executor 执行器对象
     */
    public static void register(UpgradePathExecutor executor) {
        // Registering a second executor with the same target code replaces the first.
        UPGRADE_PATH_EXECUTORS.put(executor.targetVersionCode(), executor);
    }

    /**
     * 执行升级
     */
    public void executeUpgrade() {
        LOGGER.info("检查服务升级...");
        String cacheKey = "System@AppVersion-" + applicationService.getApplicationName();
        String fromVersion = (String) redisService.get(cacheKey);
        int fromVersionCode;
        // With no stored version the current code is used, so a first start runs no steps and only
        // records the running version.
        if (fromVersion == null) {
            fromVersionCode = ApplicationService.getAppVersionCode();
        } else {
            fromVersionCode = ApplicationService.buildVersionCode(fromVersion);
        }
        String toVersion = ApplicationService.getAppVersion();
        int toVersionCode = ApplicationService.getAppVersionCode();
        if (fromVersionCode >= toVersionCode) {
            LOGGER.info("没有需要升级的内容.");
            redisService.set(cacheKey, toVersion);
            return;
        }
        // Stored code 100 and running code 300 with steps at 100, 200 and 300 selects 200 and 300;
        // 100 is excluded because it was already applied.
        Map<Integer, UpgradePathExecutor> upgradePathExecutorMap = UPGRADE_PATH_EXECUTORS.subMap(
                fromVersionCode, false, toVersionCode, true);
        if (upgradePathExecutorMap.isEmpty()) {
            LOGGER.info("没有需要升级的内容.");
            redisService.set(cacheKey, toVersion);
            return;
        }
        LOGGER.info("待升级数据包数量：{}", upgradePathExecutorMap.size());
        for (UpgradePathExecutor executor : upgradePathExecutorMap.values()) {
            LOGGER.info("开始进行服务升级 ===============> {} to {}",
                    fromVersion, executor.targetVersion());
            try {
                executor.upgrade();
            } catch (Exception e) {
                LOGGER.error("服务升级失败，请检查！", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                }
                // Versions of earlier successful steps stay in Redis, so the next start skips
                // them.
                throw new ServiceException("服务升级失败，程序已强制中止.");
            }

            // 更新缓存中的版本信息
            redisService.set(cacheKey, executor.targetVersion());
            LOGGER.info("{} => {} done.", fromVersion, executor.targetVersion());
            // Only feeds the log lines, so each step logs the version it upgraded from.
            fromVersion = executor.targetVersion();
        }
        // Records the running version even when the last step targets a lower one.
        redisService.set(cacheKey, toVersion);
    }

    @PostConstruct
    public void init() {
        // In the LOCAL environment no executors are registered and no upgrade runs.
        if (applicationService.getEnvType() != EnvType.LOCAL) {
            for (UpgradePathExecutor executor : bootstrap.getAllExecutor()) {
                register(executor);
            }
            this.executeUpgrade();
        }
    }

}
