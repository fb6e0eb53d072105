/*
 * Closes any number of resources in one call, logging close failures instead of propagating them.
 */
package com.garralin.adf.dms.common.util;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 关闭单个或多个对象资源工具类
 */
public class ObjectCloseUtil {
    private static final Logger logger = LoggerFactory.getLogger(ObjectCloseUtil.class);

    /**
     * 关闭单个或多个对象资源
     *
     * @param closeSources 关闭对象可以是：Connection,InputStream或者OutputStream或者
     *                    OutputStream等以及实现java.io.Closeable接口的其他对象类型<br>
     *                    例如：ResultSet...
     */
    public static void close(AutoCloseable... closeSources) {
        //遍历所有资源
        Arrays.stream(closeSources).forEach(autoCloseable -> closeOne(autoCloseable));
    }

    /**
     * Null entries are skipped, and each exception is logged and swallowed. One failing resource
     * never stops the rest, which close in argument order.
     */
    private static void closeOne(AutoCloseable autoCloseable) {
        try{
            if (autoCloseable != null) {
                autoCloseable.close();
            }
        }catch (Exception e){
            logger.error(e.getMessage(),e);
        }finally {
            autoCloseable = null;
        }
    }
}
