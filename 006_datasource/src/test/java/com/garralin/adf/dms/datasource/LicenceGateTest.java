/*
 * Wraps new, unwired instances in an AspectJ proxy that carries only the licence aspect, and
 * expects the first call to end with the aspect's refusal message, with no Spring context
 * involved.
 */
package com.garralin.adf.dms.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garralin.adf.dms.config.license.LicenseCheckAspect;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.impl.DataSourceServiceImpl;

import org.junit.jupiter.api.Test;
import org.springframework.aop.aspectj.annotation.AspectJProxyFactory;

/**
 * The licence check on DataSourceManager and DataSourceServiceImpl stays in force: through the
 * program's licence aspect, every call into them is refused before it reaches its body.
 */
class LicenceGateTest {

    /**
     * Target-class proxying subclasses the concrete type, so the proxy can be assigned to
     * DataSourceManager or DataSourceServiceImpl, which an interface proxy could not be.
     */
    private static <T> T gated(T target) {
        AspectJProxyFactory factory = new AspectJProxyFactory(target);
        factory.setProxyTargetClass(true);
        factory.addAspect(LicenseCheckAspect.class);
        return factory.getProxy();
    }

    @Test
    void dataSourceManagerCallsAreRefused() {
        DataSourceManager manager = gated(new DataSourceManager());
        RuntimeException refusal = assertThrows(RuntimeException.class, () -> manager.getDataSourceDetail("any"));
        // The exact message separates the aspect's refusal from a failure inside the unwired body,
        // such as a null injected field.
        assertEquals("License check 64001 failed", refusal.getMessage());
    }

    @Test
    void dataSourceServiceCallsAreRefused() {
        DataSourceServiceImpl service = gated(new DataSourceServiceImpl());
        RuntimeException refusal = assertThrows(RuntimeException.class, () -> service.listDatasets("any"));
        assertEquals("License check 64001 failed", refusal.getMessage());
    }
}
