/*
 * Registers the two global task listener beans with the Flowable engine's event dispatcher once
 * the Spring context has refreshed. By then the engine configuration and the listeners, declared
 * in GbpmServiceConfig, are available. The create listener receives only TASK_CREATED events and
 * the complete listener only TASK_COMPLETED events.
 */
package com.garralin.adf.gbpm.flow.config;

import com.garralin.adf.gbpm.flow.listener.GlobalTaskCompleteListener;
import com.garralin.adf.gbpm.flow.listener.GlobalTaskCreateListener;

import org.flowable.common.engine.api.delegate.event.FlowableEngineEventType;
import org.flowable.common.engine.api.delegate.event.FlowableEventDispatcher;
import org.flowable.common.engine.api.delegate.event.FlowableEventType;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * 全局Flowable事件监听器
 */
@Configuration
public class FlowableGlobListenerConfig implements ApplicationListener<ContextRefreshedEvent> {

    @Autowired
    private SpringProcessEngineConfiguration configuration;

    @Autowired
    GlobalTaskCreateListener globalTaskCreateListener;

    @Autowired
    GlobalTaskCompleteListener globalTaskCompleteListener;

    /**
     * Runs on each ContextRefreshedEvent this listener receives, adding the listeners to the
     * dispatcher every time.
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        FlowableEventDispatcher dispatcher = configuration.getEventDispatcher();
        dispatcher.addEventListener(globalTaskCreateListener, new FlowableEventType[]{FlowableEngineEventType.TASK_CREATED});
        dispatcher.addEventListener(globalTaskCompleteListener, new FlowableEventType[]{FlowableEngineEventType.TASK_COMPLETED});
    }
}
