/*
 * Operation log entry. It records an event id, message content, time and user name, plus the
 * client's IP, operating system, platform and browser as plain strings.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 系统操作日志
 */
@Data
public class SysLog implements Serializable {

    private Long id;

    /**
     * 事件id，见 LogEventIdConstants
     */
    private Integer eventId;

    /**
     * 事件名称（查询时关联得到）
     */
    private String eventName;

    private String content;

    private Date time;

    private String userName;

    private String ip;

    private String clientOS;

    private String clientPlatform;

    private String browserType;
}
