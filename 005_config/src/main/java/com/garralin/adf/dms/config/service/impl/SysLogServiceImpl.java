/*
 * Lists, exports, records and purges system operation log entries through SysLogDao. addLog builds
 * a SysLog from an event id and content, then fills in user name, IP and parsed user-agent
 * details. It reads these from the thread-local login user first, and falls back to the current
 * servlet request through LoginUserService. list and downloadLog call PageHelper.startPage right
 * before the DAO select, so paging applies to that query. deleteLog rejects ranges under 30 days,
 * deletes older rows and records the purge through addLog with event id 1.
 */
package com.garralin.adf.dms.config.service.impl;

import cn.hutool.core.date.DateUtil;
import cn.hutool.http.useragent.UserAgent;
import cn.hutool.http.useragent.UserAgentUtil;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.column.SimpleColumnWidthStyleStrategy;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.SysLogDao;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.entity.SysLog;
import com.garralin.adf.dms.config.service.LoginUserService;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.github.pagehelper.PageHelper;
import com.github.pagehelper.PageInfo;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class SysLogServiceImpl implements SysLogService {
    private static final Logger log= LoggerFactory.getLogger(SysLogServiceImpl.class);
    @Resource
    private SysLogDao sysLogDao;
    @Autowired
    private LoginUserService loginUserService;

    @Override
    public PageInfo<SysLog> list(int page, int rows, Integer eventId, Date startTime, Date endTime, Boolean orderDesc, String keyword) {
        // PageHelper pages start at 1 and callers pass a zero-based page, so page 0 becomes 1.
        // startPage must come directly before the select, because it applies to the next query run
        // on this thread.
        PageHelper.startPage(page + 1, rows);
        return new PageInfo<>(sysLogDao.select(eventId,startTime,endTime,orderDesc,keyword));
    }

    @Override
    public List<Map<String, String>> getEvents() {
        return sysLogDao.selectEvents();
    }

    @Override
    public void addLog(int eventId, String logContent) {
        try {
            SysLog sysLog = new SysLog();
            sysLog.setEventId(eventId);
            sysLog.setContent(logContent);
            sysLog.setTime(new Date());
            // This default is kept when neither the thread-local user nor the request yields a
            // non-empty user name.
            String userName="admin";
            String userAgentStr=null;
            LoginUserInfo userInfo=null;
            try {
                //1、可能从当前线程中获取到用户信息
                userInfo=ThreadLocalUtil.getCurrentUser();
                if(userInfo!=null){
                    userName=userInfo.getUserName();
                    userAgentStr=userInfo.getRequestUserAgent();
                    sysLog.setIp(userInfo.getRequestRemoteAddr());
                }
            }catch (IllegalStateException ex){
                log.error("获取用户名和ip异常",ex);
            }
            //2、可能从当前请求上下文中获取到用户信息
            if(userInfo==null){
                try {
                    // Spring throws IllegalStateException here when no request is bound to the
                    // thread, as in background work. The log is then still inserted with the
                    // default user and no IP.
                    ServletRequestAttributes servletRequestAttributes = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
                    HttpServletRequest request=servletRequestAttributes.getRequest();
                    userInfo = loginUserService.getUserInfo(request);
                    // The user name is replaced only when it is non-empty, but the IP below is
                    // taken from the request either way.
                    if(userInfo!=null&& StringUtil.isNotEmpty(userInfo.getUserName())){
                        userName=userInfo.getUserName();
                        userAgentStr=userInfo.getRequestUserAgent();
                    }
                    sysLog.setIp(request.getRemoteAddr());
                    // The raw User-Agent header is used when the login info carried none.
                    if(StringUtil.isEmptyOrWhiteSpace(userAgentStr)){
                        userAgentStr = request.getHeader("User-Agent");
                    }
                }catch (IllegalStateException ex){
                    log.error("获取用户名和ip异常",ex);
                }
            }
            sysLog.setUserName(userName);
            // With a blank user-agent, the OS, platform and browser fields stay unset and
            // insertSelective leaves them out.
            if(!StringUtil.isEmptyOrWhiteSpace(userAgentStr)){
                UserAgent userAgent = UserAgentUtil.parse(userAgentStr);
                sysLog.setClientOS(userAgent.getOs().getName());
                sysLog.setClientPlatform(userAgent.getPlatform().getName());
                // Browser name and version are joined with a space, for example "Chrome" and
                // "120.0" give "Chrome 120.0".
                sysLog.setBrowserType(userAgent.getBrowser().getName()+" "+userAgent.getVersion());
            }
            sysLogDao.insertSelective(sysLog);
        }catch (Exception e){
            // Every failure is logged and swallowed, so recording a log never breaks the caller;
            // in that case no row is inserted.
            log.error("记录日志异常",e);
        }
    }

    @Override
    @SneakyThrows(IOException.class)
    public void downloadLog(Integer eventId, Date startTime, Date endTime, Boolean orderDesc, String keyword, HttpServletResponse response) {
        // The export is capped at the first 10000 matching rows.
        PageHelper.startPage(1, 10000);
        List<SysLog> sysLogs = new PageInfo<>(sysLogDao.select(eventId, startTime, endTime, orderDesc, keyword)).getList();
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");
        // 这里URLEncoder.encode可以防止中文乱码 当然和easyexcel没有关系
        String fileName = URLEncoder.encode("操作日志", "UTF-8").replaceAll("\\+", "%20");
        response.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName + ".xlsx");

        ExcelUtil.registerConverter();
        // Try-with-resources closes the writer, which finishes the workbook on the response
        // stream.
        try (ExcelWriter excelWriter = EasyExcel.write(response.getOutputStream())
                .registerWriteHandler(new SimpleColumnWidthStyleStrategy(25)).build()) {
            // 设置 sheet 的名字
            WriteSheet writeSheet = EasyExcel.writerSheet("操作日志").build();
            List<List<Object>> dataList = new ArrayList<>();
            // The header row is written as the first data row, so its column order must match the
            // order in which each item is filled below.
            List<Object> titles = Arrays.asList("时间", "事件", "日志内容", "用户", "IP");
            dataList.add(titles);
            for (SysLog sysLog : sysLogs) {
                List<Object> item = new ArrayList<>();
                item.add(sysLog.getTime());
                item.add(sysLog.getEventName());
                item.add(sysLog.getContent());
                item.add(sysLog.getUserName());
                item.add(sysLog.getIp());
                dataList.add(item);
            }
            excelWriter.write(dataList, writeSheet);
        }
    }

    @Override
    public int deleteLog(Integer beforeDays) {
        // A value of 29 is rejected. A null value fails while unboxing, before any delete.
        if (beforeDays < 30) {
            throw new RuntimeException("不允许删除30天内的日志");
        }
        // For example, 45 gives a cutoff 45 days before now, and rows older than it are deleted.
        Date beforeDate = DateUtil.offsetDay(new Date(), -beforeDays);
        int count = sysLogDao.deleteByDate(beforeDate);
        // The purge is logged after the delete so that the message carries the actual row count.
        this.addLog(1, String.format("删除系统操作日志：[%d]天前[%d]条", beforeDays, count));
        return count;
    }
}
