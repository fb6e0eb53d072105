package com.garralin.adf.dms.api;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import javax.sql.DataSource;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Jobs behind the licence check, tested behind it: the program's context without LicenseCheckAspect
 * (the started program keeps it and answers the refusal). One cached context for all such tests.
 */
@Import(UnlicensedJobTestBase.WithoutLicenceCheck.class)
public abstract class UnlicensedJobTestBase extends JobTestBase {

    /** The registration body of the program's own PostgreSQL database as a geodatabase (store 0, source 1), under a new category. */
    protected Map<String, Object> geodb(String name) throws Exception {
        String url;
        try (Connection c = context.getBean(DataSource.class).getConnection()) {
            url = c.getMetaData().getURL().replaceFirst("^jdbc:postgresql://", "").replaceFirst("\\?.*$", "");
        }
        return new HashMap<>(Map.of("name", name, "category", "it-" + UUID.randomUUID(),
                "dataStoreType", 0, "dataSourceType", 1, "url", url,
                "userName", context.getEnvironment().getProperty("spring.datasource.username"),
                "password", context.getEnvironment().getProperty("spring.datasource.password")));
    }

    @TestConfiguration(proxyBeanMethods = false)
    static class WithoutLicenceCheck {
        @Bean
        static BeanFactoryPostProcessor withoutLicenseCheckAspect() {
            return beanFactory -> ((BeanDefinitionRegistry) beanFactory).removeBeanDefinition("licenseCheckAspect");
        }
    }
}
