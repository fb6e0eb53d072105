/*
 * Spring aspect that, before any method annotated with LicenseCheckAnnotation or declared in an
 * annotated class, calls LicChecker.check for each listed module id in order. An empty array
 * checks nothing.
 */
package com.garralin.adf.dms.config.license;

import com.garralin.adf.gis.basic.LicChecker;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.stereotype.Component;

@Aspect
@Component
public final class LicenseCheckAspect {

    @Before("@annotation(licenseCheckAnnotation) ||" +
            " @within(licenseCheckAnnotation)")
    public void beforeMethod(final JoinPoint joinPoint, final LicenseCheckAnnotation licenseCheckAnnotation)  {
        for(int moduleId : licenseCheckAnnotation.moduleIds()){
            LicChecker.check(moduleId);
        }
    }
}
