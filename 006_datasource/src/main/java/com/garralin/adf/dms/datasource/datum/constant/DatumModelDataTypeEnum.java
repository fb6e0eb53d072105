/*
 * Enumerates three kinds of datum model data, each pairing a Chinese description with an integer
 * code exposed through IEnum, and maps a code back to its constant.
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum DatumModelDataTypeEnum implements IEnum {
    DataFile("文件", 0),
    DataFolder("文件夹", 1),
    DataPackage("数据包", 2);

    private final String description;
    private final int value;

    DatumModelDataTypeEnum(String description, int value) {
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

    public static DatumModelDataTypeEnum getByValue(Integer value){
        // Gives null instead of an empty Optional when the IEnum lookup finds no constant for the
        // code, so callers must null-check.
        return IEnum.getByValue(DatumModelDataTypeEnum.class,value).orElse(null);
    }

}
