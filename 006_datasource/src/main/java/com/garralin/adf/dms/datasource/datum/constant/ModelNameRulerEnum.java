/*
 * Codes 0 to 3 pick where a dataset name comes from: the main file, the data folder, the data
 * folder plus the main data identifier, or a custom rule.
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 数据集名称生成规则
 */
public enum ModelNameRulerEnum implements IEnum {
    MainDataFile("主文件名称",0),
    DataPackageFolder("数据文件夹名称",1),
    DataPackageAndMainDataFile("数据文件夹_主数据标识",2),
    Custom("自定义",3);

    private final String description;

    private final int value;


    ModelNameRulerEnum(String description,int value) {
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
        // Unknown values fall back to MainDataFile, so getByValue(5) yields the main-file rule.
        return IEnum.getByValue(ModelNameRulerEnum.class, value).orElse(MainDataFile);
    }
}
