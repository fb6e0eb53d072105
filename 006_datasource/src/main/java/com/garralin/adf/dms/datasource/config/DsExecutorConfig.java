package com.garralin.adf.dms.datasource.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The thread pools that the datasource services inject by name: threadPoolTaskExecutorData runs
 * the import, export and backup tasks, threadPoolTaskExecutor the storage statistics.
 */
@Configuration
public class DsExecutorConfig {

    @Bean
    public ThreadPoolTaskExecutor threadPoolTaskExecutorData() {
        return executor("ds-data-");
    }

    @Bean
    public ThreadPoolTaskExecutor threadPoolTaskExecutor() {
        return executor("ds-stat-");
    }

    private static ThreadPoolTaskExecutor executor(String threadNamePrefix) {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(4);
        executor.setMaxPoolSize(8);
        executor.setQueueCapacity(1000);
        executor.setThreadNamePrefix(threadNamePrefix);
        return executor;
    }
}
