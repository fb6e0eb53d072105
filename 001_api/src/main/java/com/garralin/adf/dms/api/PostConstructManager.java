/*
 * Runs three startup steps once Spring has injected this component's dependencies: a Flyway
 * migration that is handed the application context, registration of a MyBatis SQL interceptor, and
 * setup of the timers that compute indicators.
 */
package com.garralin.adf.dms.api;

import com.garralin.adf.dms.api.config.AdfFlywayConfig;
import com.garralin.adf.dms.charts.service.StatIndicatorService;
import com.garralin.adf.dms.config.component.MybatisInterceptorConfig;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class PostConstructManager {

    @Resource
    private ApplicationContext applicationContext;
    @Resource
    private AdfFlywayConfig adfFlywayConfig;
    @Resource
    private MybatisInterceptorConfig mybatisInterceptorConfig;
    @Resource
    private StatIndicatorService statIndicatorService;

    /**
     * The steps run in this order, and an exception from any of them skips the rest and fails
     * creation of this bean.
     */
    @PostConstruct
    public void init() {
        //执行flyway
        adfFlywayConfig.migrate(applicationContext);

        //添加拦截器
        mybatisInterceptorConfig.addSqlInterceptor();

        //初始化指标计算定时器
        statIndicatorService.initSchedules();
    }
}
