/*
 * Unchecked error from running a logic; besides message and cause, it keeps a string naming the
 * failing logic, which getStack returns.
 */
package com.af.v4.system.common.core.exception;

/**
 * Logic 执行异常
 */
public class LogicException extends RuntimeException {
    /**
     * 出错的 Logic
     */
    private final String stack;

    public LogicException(String message, String stack, Throwable cause) {
        super(message, cause);
        this.stack = stack;
    }

    public String getStack() {
        return stack;
    }
}
