/*
 * Runtime-retained marker on methods or classes whose listed module ids LicenseCheckAspect checks
 * before the call runs.
 */
package com.garralin.adf.dms.config.license;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface LicenseCheckAnnotation {
    int[] moduleIds() default {};
}
