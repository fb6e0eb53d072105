/*
 * Defines four naming rules for data, each pairing a Chinese label with an integer code. Callers
 * can resolve a code back to its rule through the shared IEnum lookup.
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum DataNameRulerEnum implements IEnum {
    /**
     * 按照主文件名称命名
     */
    MainDataFile("主文件名称",0),

    /**
     * 按照数据文件夹名称命名
     */
    DataPackageFolder("数据文件夹名称",1),

    /**
     * 数据文件夹_主数据标识
     */
    DataPackageAndMainDataFile("数据文件夹_主数据标识",2),

    /**
     * 自定义
     */
    Custom("自定义",3);

    private final String description;
    /**
     * Codes are 0 to 3 in declaration order, and getValue returns them for that lookup.
     */
    private final int value;

    DataNameRulerEnum(String description,int value) {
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

    public static DataNameRulerEnum getByValue(Integer value){
        // If the lookup finds no constant for the code, MainDataFile is returned instead of an
        // empty result.
        return IEnum.getByValue(DataNameRulerEnum.class, value).orElse(DataNameRulerEnum.MainDataFile);
    }
}
