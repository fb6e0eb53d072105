/*
 * Statistic kinds, each with a description and a numeric code, looked up by code through IEnum.
 */
package com.garralin.adf.dms.datasource.dto.query;

import com.garralin.adf.gis.basic.IEnum;

public enum StatMethodEnum implements IEnum {
    Number("数量", 0),
    Sum("总和", 1),
    Max("最大值", 2),
    /**
     * The codes skip 3, so Min is 4 and no constant maps to 3.
     */
    Min("最小值", 4),
    Average("平均值", 5),
    UniqueNumber("唯一值数量", 6);

    private String description;
    private int value;

    StatMethodEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return description;
    }

    /**
     * Unwraps the Optional from IEnum and returns null when no constant has the code, for example
     * 3 or 7.
     */
    public static StatMethodEnum getByValue(Integer value){
        return IEnum.getByValue(StatMethodEnum.class, value).orElse(null);
    }
}
