/*
 * Chooses how a file meta-model's name is formed: from the main file, the data folder, the data
 * folder joined with the main data identifier, or a custom value. Each constant pairs a
 * description with a code from 0 to 3.
 */
package com.garralin.adf.dms.config.filemodel.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 文件元模型的名称类型
 */
public enum ModelNameRulerEnum implements IEnum {

    /**
     * 主文件名称
     */
    MainDataFile("主文件名称", 0),
    /**
     * 数据文件夹
     */
    DataPackageFolder("数据文件夹名称", 1),
    /**
     * 数据文件夹+主数据标识
     */
    DataPackageAndMainDataFile("数据文件夹_主数据标识", 2),

    /**
     * 自定义
     */
    Custom("自定义", 3);

    private final String description;

    private final int value;

    ModelNameRulerEnum(String description, int value) {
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

    public static ModelNameRulerEnum getByValue(Integer value) {
        // An unknown code falls back to MainDataFile instead of null.
        return (ModelNameRulerEnum) IEnum.getByValue(ModelNameRulerEnum.class, value).orElse(MainDataFile);
    }

}
