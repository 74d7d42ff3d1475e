/*
 * Adds a DataSourceInterceptor to Spring MVC for every request path, at order -9 so it runs ahead
 * of interceptors left at the default order 0.
 */
package com.af.v4.system.runtime.config;

import com.af.v4.system.runtime.interceptor.DataSourceInterceptor;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * MVC 扩展配置
 */
@Configuration
public class WebMvcRuntimeConfig implements WebMvcConfigurer {
    /**
     * 添加拦截器
     */
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(getInterceptor()).addPathPatterns("/**").order(-9);
    }

    public DataSourceInterceptor getInterceptor() {
        return new DataSourceInterceptor();
    }
}
