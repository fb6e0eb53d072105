/*
 * Keeps the ApplicationContext that Spring hands this component in a static field, so static code
 * can look up beans by type.
 */
package com.garralin.adf.dms.common.web;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 供非 Spring 管理的类取 bean；在 Spring 创建本 bean 后可用
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> beanClass) {
        // Before Spring sets the context the field is still null, and this call throws
        // NullPointerException.
        return applicationContext.getBean(beanClass);
    }
}
