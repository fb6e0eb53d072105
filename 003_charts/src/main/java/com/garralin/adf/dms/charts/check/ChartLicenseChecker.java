/*
 * Enforces a time limit on the chart module: the expiry date is the generated build timestamp plus
 * validMonth months. check() throws a RuntimeException when the local clock, or the business
 * database server clock, is past that date. The constructor only logs the build time, so callers
 * must invoke check() themselves.
 */
package com.garralin.adf.dms.charts.check;

import cn.hutool.core.date.DateUtil;

import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspace;

import java.util.Date;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class ChartLicenseChecker {
    private final static Logger log = LoggerFactory.getLogger(ChartLicenseChecker.class);

    @Resource
    private GeoDatabaseService geoDatabaseService;

    public ChartLicenseChecker(){
        log.info("chart module build time:" + BuildTime.BUILD_TIME);
    }

    private final int validMonth = 6; //有效月份

    public void check()
    {
        String buildDateStr = BuildTime.BUILD_TIME;
        Date expiryDate;
        try {
            // A parse or offset failure counts as expiry, so BUILD_TIME must keep a format that
            // DateUtil.parseDate accepts.
            expiryDate = DateUtil.parseDate(buildDateStr);
            expiryDate = DateUtil.offsetMonth(expiryDate, validMonth);
        }catch (Exception e){
            log.error("buildDate:" + buildDateStr);
            throw new RuntimeException("ABF编辑功能已到期", e);
        }

        //制作日期+有效月份 < 现在日期，则功能到期
        Date nowDate = new Date();
        if(nowDate.compareTo(expiryDate) > 0)
            throw new RuntimeException("ABF编辑功能已到期");

        //制作日期+有效月份 < 业务数据库服务器时间，则功能到期；获取过程中的异常只记录日志
        Date serverDate = null;
        IFeatureWorkspace workspace = null;
        try {
            // Only a JdbcWorkspace supplies a server date; other workspace types skip the
            // server-side comparison, and the workspace is closed in finally whatever happens.
            workspace = geoDatabaseService.openGeoWorkspace("key");
            if(workspace instanceof JdbcWorkspace) {
                serverDate = ((JdbcWorkspace)workspace).getServerDate();
                if(serverDate == null)
                    throw new RuntimeException("ABF编辑功能已到期");
                else  if(serverDate.compareTo(expiryDate) > 0)
                    throw new RuntimeException("ABF编辑功能已到期");
            }
        }catch (Exception e){
            log.error("获取业务数据库服务器时间异常", e);
        }finally
        {
            if(workspace!=null)
                workspace.close();
        }
    }
}
