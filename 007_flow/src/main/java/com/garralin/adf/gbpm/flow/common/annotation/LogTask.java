/*
 * Runtime annotation that marks methods for timing and logging by the task aspect.
 */
package com.garralin.adf.gbpm.flow.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * GBPM4.0任务注解
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface LogTask {
	// Label placed in the aspect's log line; param defaults to empty.
	String value();
	String param() default "";
}
