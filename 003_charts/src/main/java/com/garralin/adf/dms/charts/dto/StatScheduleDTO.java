/*
 * Scheduled statistics settings: a time unit code, a start time for the fixed frequencies and an
 * interval for the interval units. Lombok generates the accessors, and the static isStatSchedule
 * checks decide whether any scheduling applies.
 */
package com.garralin.adf.dms.charts.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import lombok.Data;

/**
 * @description 定时统计任务配置
 */
@Data
public class StatScheduleDTO {
    @ApiModelProperty(value = "统计频率单位", notes = "com.garralin.adf.dms.charts.dto.StatTimeUnitEnum")
    private Integer statTimeUnit = 0;//{ 0=不定时统计; 1=统计一次; 2=每天; 3=每周; 4=每月; 5=间隔分钟; 6=间隔小时; 7=间隔天 }
    @ApiModelProperty("统计开始时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date statStartTime;//固定统计频率使用的开始时间
    @ApiModelProperty("统计间隔")
    private Long statInterval = 1L;//间隔天、间隔小时、间隔分钟。每隔X天数、每隔X小时、每隔X分钟
    /**
     * Excluded from JSON and hidden in the API docs, so clients can neither see nor set it.
     */
    @ApiModelProperty(value = "统计结果表名", hidden = true)
    @JsonIgnore
    private String statTableName;

    public static boolean isStatSchedule(StatScheduleDTO statScheduleDTO) {
        return statScheduleDTO != null && isStatSchedule(statScheduleDTO.getStatTimeUnit());
    }

    /**
     * Any code above None's 0 counts as scheduled: the default 0 gives false, 2 (daily) gives
     * true, and null gives false.
     */
    public static boolean isStatSchedule(Integer statTimeUnit) {
        return statTimeUnit != null && statTimeUnit > StatTimeUnitEnum.None.getValue();
    }
}
