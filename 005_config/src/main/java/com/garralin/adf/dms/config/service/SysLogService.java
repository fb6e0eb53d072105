/*
 * Declares system log operations: paged and filtered listing, adding an entry by a numeric event
 * type, writing a filtered download to the servlet response, and deleting entries older than a
 * number of days.
 */
package com.garralin.adf.dms.config.service;

import com.garralin.adf.dms.config.entity.SysLog;
import com.github.pagehelper.PageInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * <p/>Description:SysLogService 系统日志接口
 */
public interface SysLogService {
    PageInfo<SysLog> list(int page, int limit, Integer logType, Date startDate, Date endDate, Boolean orderDesc, String keyword);

    List<Map<String, String>> getEvents();

    void addLog(int eventType, String eventContent);

    void downloadLog(Integer logType, Date startZxTime, Date endZxTime, Boolean orderDesc, String keyword, HttpServletResponse response);

    int deleteLog(Integer beforeDays);
}
