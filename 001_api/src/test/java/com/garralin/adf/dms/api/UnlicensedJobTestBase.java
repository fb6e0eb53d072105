package com.garralin.adf.dms.api;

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

    @TestConfiguration(proxyBeanMethods = false)
    static class WithoutLicenceCheck {
        @Bean
        static BeanFactoryPostProcessor withoutLicenseCheckAspect() {
            return beanFactory -> ((BeanDefinitionRegistry) beanFactory).removeBeanDefinition("licenseCheckAspect");
        }
    }
}
