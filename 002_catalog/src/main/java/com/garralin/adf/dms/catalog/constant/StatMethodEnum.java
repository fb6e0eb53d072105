/*
 * Lists the statistics methods a query can ask for, each pairing a display description with an
 * integer code, and getByValue maps a code back to its constant through IEnum.
 */
package com.garralin.adf.dms.catalog.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 统计方法
 */
public enum StatMethodEnum implements IEnum {

    /**
     * 数量
     */
    Number("数量", 0),

    /**
     * 总和
     */
    Sum("总和", 1),

    /**
     * 最大值
     */
    Max("最大值", 2),

    /**
     * 最小值
     */
    Min("最小值", 4),

    /**
     * 平均值
     */
    Average("平均值", 5),

    /**
     * 唯一值数量
     */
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
     * Returns null whenever the IEnum lookup finds nothing. The codes skip 3, so 3 gives no
     * constant, and from Min onward ordinal() no longer equals getValue() (Min has ordinal 3 but
     * value 4).
     */
    public static StatMethodEnum getByValue(Integer value) {
        return IEnum.getByValue(StatMethodEnum.class, value).orElse(null);
    }
}
