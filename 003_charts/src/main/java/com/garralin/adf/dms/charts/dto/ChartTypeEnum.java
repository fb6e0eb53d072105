/*
 * Chart layout kinds, each pairing a display description with the integer code stored for it.
 */
package com.garralin.adf.dms.charts.dto;

import com.garralin.adf.gis.basic.IEnum;

public enum ChartTypeEnum implements IEnum {
    //分类:0;垂直:1;全屏:2;横向:3
    Group("分类", 0),
    Vertical("垂直", 1),
    Full("全屏", 2),
    Horizontal("横向", 3);

    private String description;
    private int value;

    ChartTypeEnum(String description, int value) {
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
     * When the IEnum lookup finds no constant for the code, Group is returned instead of an empty
     * result.
     */
    public static ChartTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(ChartTypeEnum.class, value).orElse(Group);
    }
}
