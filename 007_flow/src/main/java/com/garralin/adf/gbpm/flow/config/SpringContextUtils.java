/*
 * Keeps the context that Spring passes to setApplicationContext in a static field shared by this
 * class and its subclasses, so static code can fetch beans by class through getBean; getBean needs
 * that call to have happened first.
 */
package com.garralin.adf.gbpm.flow.config;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Spring 上下文的静态入口，供引擎命令等以 new 创建的对象取 bean。
 * 上下文由注册为 bean 的子类 GbpmServiceLocator 交入。
 */
public class SpringContextUtils implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }
}
