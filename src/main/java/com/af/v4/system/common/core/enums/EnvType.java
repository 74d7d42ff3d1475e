/*
 * Running environments, bound by name from the system.env property in ApplicationService.
 */
package com.af.v4.system.common.core.enums;

/**
 * 运行环境
 */
public enum EnvType {
    LOCAL,
    DEV,
    PROD
}
