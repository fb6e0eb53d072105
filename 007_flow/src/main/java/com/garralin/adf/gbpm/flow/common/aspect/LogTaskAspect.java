/*
 * Around advice that runs each method carrying LogTask, measures its time and writes one debug
 * line. The line reports either success or failure, with the annotation's value and the elapsed
 * milliseconds. It returns the method's result unchanged.
 */
package com.garralin.adf.gbpm.flow.common.aspect;

import com.garralin.adf.gbpm.flow.common.annotation.LogTask;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GBPM4.0切面
 */
@Aspect
public class LogTaskAspect {

    private static final Logger log = LoggerFactory.getLogger(LogTaskAspect.class);

    /**
     * Binds the matched method's LogTask annotation to the parameter so the advice can read
     * value().
     */
    @Pointcut(value = "@annotation(logTask)")
    public void pointcut(LogTask logTask) {
    }

    @Around(value = "pointcut(logTask)", argNames = "joinPoint,logTask")
    public Object around(ProceedingJoinPoint joinPoint, LogTask logTask) {
        Object result = null;
        String message = "";
        Long startTime = System.currentTimeMillis();
        try {
            // 执行原方法
            result = joinPoint.proceed();
            // 记录日志信息
            Long hs = System.currentTimeMillis() - startTime;
            message = "GBPM4.0_Task--->" + logTask.value() + "执行结束," + "耗时[" + hs.toString() + "毫秒]";
        } catch (Throwable e) {
            Long hs = System.currentTimeMillis() - startTime;
            message = "GBPM4.0_Task>>>>" + logTask.value() + "执行失败," + "耗时[" + hs.toString() + "毫秒]:" + e.getMessage();
            // Any Throwable, checked ones included, leaves as a RuntimeException wrapping it; the
            // finally block still logs the failure message first.
            throw new RuntimeException(e);
        } finally {
            log.debug(message);
        }
        return result;
    }

}
