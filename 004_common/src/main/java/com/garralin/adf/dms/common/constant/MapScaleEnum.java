/*
 * Lists map scales by denominator, each with a ratio label, exposed through the IEnum value and
 * description accessors.
 */
package com.garralin.adf.dms.common.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum MapScaleEnum implements IEnum {
    /**
     * Fallback constant with denominator 0, the only one whose label is not a ratio.
     */
    None("未知比例尺", 0),
    H002("1:200", 200),
    H005("1:500", 500),
    K001("1:1000", 1000),
    K002("1:2000", 2000),
    K005("1:5000", 5000),
    K010("1:10000", 10000),
    K025("1:25000", 25000),
    K050("1:50000", 50000),
    W010("1:100000", 100000),
    W025("1:250000", 250000),
    W050("1:500000", 500000),
    W100("1:1000000", 1000000),
    W300("1:3000000", 3000000),
    W400("1:4000000", 4000000);

    private String description;

    private int value;

    MapScaleEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    /**
     * Scans all constants in order. An unlisted denominator such as 300 throws RuntimeException
     * instead of returning None, which matches only 0.
     */
    public static MapScaleEnum getByValue(int value) {
        for (MapScaleEnum typeEnum : MapScaleEnum.values()) {
            if (typeEnum.value == value) {
                return typeEnum;
            }
        }
        throw new RuntimeException("参数有误");
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return description;
    }
}
