/*
 * Clears per-request context once Spring MVC finishes handling a request, so the selected data
 * source and security context set during handling are not left behind for later work.
 */
package com.af.v4.system.runtime.interceptor;

import com.af.v4.system.common.core.context.SecurityContextHolder;
import com.af.v4.system.common.datasource.DynamicDataSource;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.AsyncHandlerInterceptor;

public class DataSourceInterceptor implements AsyncHandlerInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceInterceptor.class);

    /**
     * Called after the request completes, whether or not the handler threw. It resets the dynamic
     * data source choice first and then drops the security context; the exception argument is
     * ignored.
     */
    public void afterCompletion(@NotNull HttpServletRequest request,
                                @NotNull HttpServletResponse response, @NotNull Object handler, Exception ex) {
        DynamicDataSource.clearDataSource();
        SecurityContextHolder.remove();
    }

}
