/*
 * Enumerates pixel data types as IEnum constants, each pairing an integer code with a Chinese
 * description; getByValue resolves a code through IEnum.getByValue.
 */
package com.garralin.adf.gis.raster.info;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 像元数据类型，取值与GDAL的GDALDataType一致
 */
public enum PixelDataType implements IEnum {
    Unknown(0, "未知"),
    Byte(1, "8位无符号整型"),
    UInt16(2, "16位无符号整型"),
    Int16(3, "16位整型"),
    UInt32(4, "32位无符号整型"),
    Int32(5, "32位整型"),
    Float32(6, "32位浮点型"),
    Float64(7, "64位浮点型"),
    CInt16(8, "16位复数整型"),
    CInt32(9, "32位复数整型"),
    CFloat32(10, "32位复数浮点型"),
    CFloat64(11, "64位复数浮点型"),
    /**
     * TypeCount is an ordinary constant with code 12, so a lookup by value can return it like any
     * real type.
     */
    TypeCount(12, "类型数");

    private final int value;
    private final String desc;

    PixelDataType(int value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    /**
     * 未知或为空的值返回Unknown
     */
    public static PixelDataType getByValue(Integer value) {
        return IEnum.getByValue(PixelDataType.class, value).orElse(Unknown);
    }
}
