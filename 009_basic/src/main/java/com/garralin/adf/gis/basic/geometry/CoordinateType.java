package com.garralin.adf.gis.basic.geometry;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 坐标维度类型。The value is stored in the metadata tables (column default 2 = XY); XY, Z and ZM
 * take their number of ordinates, M takes the next free value.
 */
public enum CoordinateType implements IEnum
{
    XY(2),      // 二维
    Z(3),       // 带Z值
    M(5),       // 带M值
    ZM(4);      // 带Z值和M值

    private final int value;

    CoordinateType(int value)
    {
        this.value = value;
    }

    @Override
    public int getValue()
    {
        return this.value;
    }

    /**
     * Unmatched or null values fall back to XY.
     */
    public static CoordinateType getByValue(Integer value)
    {
        return IEnum.getByValue(CoordinateType.class, value).orElse(CoordinateType.XY);
    }
}
