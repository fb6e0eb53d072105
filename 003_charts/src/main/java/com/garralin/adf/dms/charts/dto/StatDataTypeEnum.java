/*
 * Sources of statistic data (result table, live SQL query, API pull, manual entry), each with an
 * integer code.
 */
package com.garralin.adf.dms.charts.dto;

import com.garralin.adf.gis.basic.IEnum;

public enum StatDataTypeEnum implements IEnum {
    Table("统计结果表", 0),
    SQLQuery("实时语句查询", 1),
    API("API拉取", 2),
    Manual("人工填报", 3);

    private String description;
    private int value;

    StatDataTypeEnum(String description, int value) {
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
     * When the lookup finds no constant, Table (code 0) is returned.
     */
    public static StatDataTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(StatDataTypeEnum.class, value).orElse(Table);
    }
}
