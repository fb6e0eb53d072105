package com.garralin.adf.dms.datasource.config;

import org.springframework.boot.task.TaskExecutorBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The thread pools that the datasource services inject by name: threadPoolTaskExecutorData runs
 * the import, export and backup tasks, threadPoolTaskExecutor the storage statistics. Beside them
 * stands Spring Boot's own application executor, which Boot leaves out once any executor is defined
 * and which the workflow engine asks for by name.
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

    @Bean(name = {"applicationTaskExecutor", "taskExecutor"})
    public ThreadPoolTaskExecutor applicationTaskExecutor(TaskExecutorBuilder builder) {
        return builder.build();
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
