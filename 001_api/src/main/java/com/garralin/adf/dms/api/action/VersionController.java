/*
 * Serves one GET endpoint that reports the build version, the build time and the host operating
 * system name and architecture, reading the first two from a properties resource on the classpath.
 * Any failure while reading or parsing is rethrown as an HTTP 500 server error that carries the
 * original exception as its cause.
 */
package com.garralin.adf.dms.api.action;

import cn.hutool.core.date.DateUtil;
import cn.hutool.system.SystemUtil;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.HttpStatusCodeException;

@RestController
@RequestMapping("/")
@Api(tags = "00-版本")
public class VersionController {

    @ApiOperation("adf版本信息")
    @GetMapping(path = "/adfVersion")
    public Map<String, String> version() {
        // If the resource is missing, getResourceAsStream returns null and Properties.load throws,
        // so that case also ends in the catch below.
        try (InputStream in = this.getClass().getResourceAsStream("/adf/env.properties");){
            Properties properties = new Properties();
            properties.load(in);

            Date time = DateUtil.parseDateTime(properties.getProperty("buildTime"));
            // The stored build time is shifted forward eight hours before formatting, e.g.
            // 02:30:00 becomes 10:30:00 on the same day, while 20:00:00 rolls over to 04:00:00 on
            // the next day.
            String buildTime = DateUtil.offsetHour(time, 8).toString("yyyy-MM-dd HH:mm:ss");
            String version = properties.getProperty("version");

            in.close();

            Map<String, String> rtnMap = new HashMap<>();
            rtnMap.put("version", version);
            rtnMap.put("buildTime", buildTime);
            rtnMap.put("os", SystemUtil.getOsInfo().getName() + " " + SystemUtil.getOsInfo().getArch());
            return rtnMap;
        } catch (Exception e) {
            HttpStatusCodeException errorException = new HttpServerErrorException(HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
            // Attaching the underlying exception as the cause keeps its stack trace after the
            // conversion to a 500 response.
            errorException.initCause(e);
            throw errorException;
        }
    }
}
