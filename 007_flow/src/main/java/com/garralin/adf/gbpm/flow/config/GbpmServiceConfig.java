/*
 * Default Spring wiring for the gbpm module: the logging aspect, helper components, the two global
 * task listeners and the table services. It also provides the flow, process and task services, an
 * Orika mapper and MyBatis-Plus pagination, and scans the mapper package. Each bean is guarded by
 * ConditionalOnMissingBean on its declared type. An application that defines its own bean of that
 * type replaces the default here.
 */
package com.garralin.adf.gbpm.flow.config;

import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.garralin.adf.gbpm.flow.common.aspect.LogTaskAspect;
import com.garralin.adf.gbpm.flow.component.GbpmServiceLocator;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.listener.GlobalTaskCompleteListener;
import com.garralin.adf.gbpm.flow.listener.GlobalTaskCreateListener;
import com.garralin.adf.gbpm.flow.service.GbpmFlowService;
import com.garralin.adf.gbpm.flow.service.GbpmProcessService;
import com.garralin.adf.gbpm.flow.service.GbpmTaskService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbActivitesService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowGroupService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowMessageService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowPublishService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowPublishVarService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowVarService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbTaskCommentService;
import com.garralin.adf.gbpm.flow.service.impl.GbpmFlowServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmProcessServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmTaskServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmTbActivitesServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmTbFlowGroupServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmTbFlowMessageServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmTbFlowPublishServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmTbFlowPublishVarServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmTbFlowServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmTbFlowVarServiceImpl;
import com.garralin.adf.gbpm.flow.service.impl.GbpmTbTaskCommentServiceImpl;

import ma.glasnost.orika.MapperFacade;
import ma.glasnost.orika.impl.DefaultMapperFactory;

import org.mybatis.spring.annotation.MapperScan;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Gbpm服务类配置
 */
@Configuration
@MapperScan(value = "com.garralin.adf.gbpm.flow.mapper")
public class GbpmServiceConfig {

    private final static Logger log = LoggerFactory.getLogger(GbpmServiceConfig.class);

    @Bean
    @ConditionalOnMissingBean(LogTaskAspect.class)
    public LogTaskAspect logTaskAspect()
    {
        return new LogTaskAspect();
    }

    @Bean
    @ConditionalOnMissingBean(GbpmServiceLocator.class)
    public GbpmServiceLocator gbpmServiceLocator()
    {
        return new GbpmServiceLocator();
    }

    @Bean
    @ConditionalOnMissingBean(SnowflakeIdWorker.class)
    public SnowflakeIdWorker snowflakeIdWorker()
    {
        return new SnowflakeIdWorker();
    }

    /**
     * This bean and the next are injected by type into FlowableGlobListenerConfig, which attaches
     * them to the engine dispatcher.
     */
    @Bean
    @ConditionalOnMissingBean(GlobalTaskCreateListener.class)
    public GlobalTaskCreateListener globalTaskCreateListenerBean()
    {
        return new GlobalTaskCreateListener();
    }

    @Bean
    @ConditionalOnMissingBean(GlobalTaskCompleteListener.class)
    public GlobalTaskCompleteListener globalTaskCompleteListenerBean()
    {
        return new GlobalTaskCompleteListener();
    }

    /**
     * The condition is keyed on the interface, so any other implementation of
     * IGbpmTbActivitesService registered by the application takes precedence; the table services
     * below follow the same pattern.
     */
    @Bean
    @ConditionalOnMissingBean(IGbpmTbActivitesService.class)
    public IGbpmTbActivitesService gbpmTbActivitesService()
    {
        return new GbpmTbActivitesServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(IGbpmTbFlowGroupService.class)
    public IGbpmTbFlowGroupService gbpmTbFlowGroupService()
    {
        return new GbpmTbFlowGroupServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(IGbpmTbFlowMessageService.class)
    public IGbpmTbFlowMessageService gbpmTbFlowMessageService()
    {
        return new GbpmTbFlowMessageServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(IGbpmTbFlowPublishService.class)
    public IGbpmTbFlowPublishService gbpmTbFlowPublishService()
    {
        return new GbpmTbFlowPublishServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(IGbpmTbFlowPublishVarService.class)
    public IGbpmTbFlowPublishVarService gbpmTbFlowPublishVarService()
    {
        return new GbpmTbFlowPublishVarServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(IGbpmTbFlowVarService.class)
    public IGbpmTbFlowVarService gbpmTbFlowVarService()
    {
        return new GbpmTbFlowVarServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(IGbpmTbFlowService.class)
    public IGbpmTbFlowService gbpmTbFlowService()
    {
        return new GbpmTbFlowServiceImpl();
    }

    /**
     * Provides the comment service that RevokeSelfTaskCmd looks up from the Spring context.
     */
    @Bean
    @ConditionalOnMissingBean(IGbpmTbTaskCommentService.class)
    public IGbpmTbTaskCommentService gbpmTbTaskCommentService()
    {
        return new GbpmTbTaskCommentServiceImpl();
    }

    /**
     * The flow, process and task services are built the same way, each replaceable by an
     * application bean of the same interface.
     */
    @Bean
    @ConditionalOnMissingBean(GbpmFlowService.class)
    public GbpmFlowService gbpmFlowService() {
        return new GbpmFlowServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(GbpmProcessService.class)
    public GbpmProcessService gbpmProcessService() {
        return new GbpmProcessServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(GbpmTaskService.class)
    public GbpmTaskService gbpmTaskService() {
        return new GbpmTaskServiceImpl();
    }

    @Bean
    @ConditionalOnMissingBean(MapperFacade.class)
    public MapperFacade getMapperFacade(){
        // A default factory with no class maps registered, so mapping relies on Orika's default
        // field matching.
        DefaultMapperFactory mapperFactory = new DefaultMapperFactory.Builder().build();
        return mapperFactory.getMapperFacade();
    }

    /**
     * MyBatis-Plus pagination, which fills the Page arguments of the gbpm mappers and table
     * services; the database type is taken from the connection.
     */
    @Bean
    @ConditionalOnMissingBean(MybatisPlusInterceptor.class)
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        // Pagination is the only inner interceptor; an application-supplied MybatisPlusInterceptor
        // replaces this one entirely, so it needs its own pagination interceptor for Page
        // arguments to work.
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        return interceptor;
    }

}
