/*
 * Boots Spring with component scanning over all of com.af.v4.system, so beans in both the common
 * and runtime packages are registered.
 */
package com.af.v4.system.runtime;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system")
public class RuntimeApplication {
    public static void main(String[] args) {
        SpringApplication.run(RuntimeApplication.class, args);
    }
}
