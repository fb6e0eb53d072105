/*
 * Adjusts the engine's schema check before the engine is built, through Flowable's Spring Boot
 * configurer hook.
 */
package com.garralin.adf.gbpm.flow.config;

import org.flowable.common.engine.impl.db.AbstractSqlScriptBasedDbSchemaManager;
import org.flowable.spring.SpringProcessEngineConfiguration;
import org.flowable.spring.boot.EngineConfigurationConfigurer;
import org.springframework.context.annotation.Configuration;

/**
 * Flowable配置
 */
@Configuration
public class FlowableProcessConfig implements EngineConfigurationConfigurer<SpringProcessEngineConfiguration> {

    @Override
    public void configure(SpringProcessEngineConfiguration configuration) {
        // A static field, so it affects every SQL-script schema manager in the JVM; adding
        // PARTITIONED TABLE lets partitioned tables count when the JDBC metadata is searched.
        AbstractSqlScriptBasedDbSchemaManager.JDBC_METADATA_TABLE_TYPES = new String[] {"TABLE", "PARTITIONED TABLE"};
    }
}
