/*
 * Frequencies for scheduled statistics, coded 0 to 7. StatScheduleDTO stores the code and treats
 * every value above None as scheduled.
 */
package com.garralin.adf.dms.charts.dto;

import com.garralin.adf.gis.basic.IEnum;

public enum StatTimeUnitEnum implements IEnum {
    None("不定时统计", 0),
    Once("统计一次", 1),
    Daily("每天", 2),
    Weekly("每周", 3),
    Monthly("每月", 4),
    IntervalMinutes("间隔分钟", 5),
    IntervalHours("间隔小时", 6),
    IntervalDays("间隔天", 7);

    private String description;
    private int value;

    StatTimeUnitEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public String getDesc() {
        return this.description;
    }

    /**
     * When the lookup finds no constant for the code, None is returned, and its value 0 makes
     * isStatSchedule report no schedule.
     */
    public static StatTimeUnitEnum getByValue(Integer value) {
        return IEnum.getByValue(StatTimeUnitEnum.class, value).orElse(None);
    }
}
