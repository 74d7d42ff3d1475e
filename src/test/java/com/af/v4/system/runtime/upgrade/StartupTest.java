/*
 * Drives full application starts through a builder helper that adds six upgrade step beans, then
 * checks which steps ran through the shared RUNS list, what version Redis holds afterwards, and
 * how the startup resource check acts in each environment. Each test uses a random application
 * name so stored versions from other runs don't carry over. RUNS is static, so entries pile up
 * across starts until a test clears it.
 */
package com.af.v4.system.runtime.upgrade;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.runtime.RuntimeApplication;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Starts the application as its main class does, with settings and upgrade steps of the test's own.
 */
@ExtendWith(OutputCaptureExtension.class)
class StartupTest {
    /**
     * Gets each step's version when its upgrade completes, in run order; one list is shared by
     * every start in the JVM.
     */
    private static final List<String> RUNS = new ArrayList<>();

    @Test
    void upgradesFromStoredVersionToRunningVersion() {
        String name = "upgrade-test-" + UUID.randomUUID();
        start("DEV", name, "1.0.0").close();
        assertThat(RUNS).isEmpty();
        // With 1.0.0 stored, only the steps above it and up to 1.2.0 run, in version order rather
        // than registration order.
        start("DEV", name, "1.2.0").close();
        assertThat(RUNS).containsExactly("1.1.0", "1.2.0");
        RUNS.clear();
        start("DEV", name, "1.2.0").close();
        assertThat(RUNS).isEmpty();
        // 1.10.0 must sort after 1.9.0, which holds only if version parts compare as numbers; its
        // step throws, so the start aborts after 1.3.0 and 1.9.0 have run.
        assertThatThrownBy(() -> start("DEV", name, "1.10.0")).rootCause().hasMessage("服务升级失败，程序已强制中止.");
        assertThat(RUNS).containsExactly("1.3.0", "1.9.0");
        RUNS.clear();
        // A LOCAL start at 2.0.0 runs no step, and the stored version is still 1.9.0, the last
        // step that completed.
        try (ConfigurableApplicationContext context = start("LOCAL", name, "2.0.0")) {
            assertThat(RUNS).isEmpty();
            assertThat(context.getBean(RedisService.class).get("System@AppVersion-" + name)).isEqualTo("1.9.0");
        }
    }

    @Test
    void resourceCheckStopsStartOutsideProd(CapturedOutput output) {
        ClassLoader original = Thread.currentThread().getContextClassLoader();
        // Sends lookups of logic.json to a broken copy; every other name passes through to the
        // original loader.
        Thread.currentThread().setContextClassLoader(new ClassLoader(original) {
            @Override
            public URL getResource(String name) {
                return super.getResource("logic.json".equals(name) ? "broken/logic.json" : name);
            }
        });
        try {
            String name = "check-test-" + UUID.randomUUID();
            assertThatThrownBy(() -> start("DEV", name, "1.0.0")).rootCause().hasMessage("资源检查未通过，程序已强制中止");
            // Of the three listed resources, one compiles, one fails to compile and one points to
            // a file that does not exist.
            assertThat(output).contains("Logic资源[broken](broken/broken.logic)编译错误")
                    .contains("Logic资源文件[missing]指向了一个不存在的位置：broken/missing.logic")
                    .contains("共 3 个,正确 1 个,错误 2 个");
            // The same broken resources don't stop a PROD start.
            start("PROD", name, "1.0.0").close();
        } finally {
            // The context loader belongs to this thread, so restoring it keeps later tests on the
            // thread from loading the broken file.
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    private static ConfigurableApplicationContext start(String env, String name, String version) {
        // The initializer adds the steps before the context refreshes; the application name keys
        // the stored version in Redis, as the first test's lookup shows.
        return new SpringApplicationBuilder(RuntimeApplication.class)
                .web(WebApplicationType.NONE)
                .initializers(context -> registerSteps((GenericApplicationContext) context))
                .run("--system.env=" + env, "--spring.application.name=" + name, "--system.version=" + version);
    }

    /**
     * Upgrade step beans, registered out of version order; 1.10.0 fails.
     */
    private static void registerSteps(GenericApplicationContext context) {
        // The mixed order lets the first test show that steps run sorted by version.
        for (String version : new String[]{"1.2.0", "1.0.0", "1.1.0", "1.10.0", "1.3.0", "1.9.0"}) {
            context.registerBean("step" + version, UpgradePathExecutor.class, () -> step(version));
        }
    }

    private static UpgradePathExecutor step(String version) {
        return new UpgradePathExecutor() {
            @Override
            public String targetVersion() {
                return version;
            }

            @Override
            public void upgrade() {
                // Only the 1.10.0 step fails, and it throws before recording, so RUNS holds only
                // steps that completed.
                if (version.equals("1.10.0")) {
                    throw new IllegalStateException("step failed");
                }
                RUNS.add(version);
            }
        };
    }
}
