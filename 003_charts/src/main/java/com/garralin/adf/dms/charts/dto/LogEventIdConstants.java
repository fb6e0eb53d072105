/*
 * Fixed integer event ids that tag indicator and scene log entries.
 */
package com.garralin.adf.dms.charts.dto;

/**
 * 日志编号
 */
public class LogEventIdConstants {
    public static final int Event_Indicator = 201; //指标事件编号
    public static final int Event_Scene = 202;//看板事件编号
}
