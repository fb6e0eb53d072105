/*
 * Static helper that passes the request to Hutool's ServletUtil for the client IP and adds no
 * logic of its own.
 */
package com.garralin.adf.dms.common.util;

import cn.hutool.extra.servlet.ServletUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTP 请求工具
 */
public class HttpServletUtil {

    /**
     * 客户端 IP：先取代理头（X-Forwarded-For 等），再取连接的远端地址
     */
    public static String getClientIP(HttpServletRequest request) {
        return ServletUtil.getClientIP(request);
    }
}
