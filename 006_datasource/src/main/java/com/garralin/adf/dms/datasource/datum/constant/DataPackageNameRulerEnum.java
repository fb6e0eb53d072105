/*
 * Codes the data package naming rules as the integers 0, 6, 7 and 8, with descriptions exposed
 * through IEnum.
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 数据包命名规则
 */
public enum DataPackageNameRulerEnum implements IEnum {

    None("无限制",0),
    /**
     * Codes 6 and 7 equal those of ContainsCustom and CustomScript in DataFileNameRulerEnum.
     */
    ContainsCustom("包含用户输入",6),
    CustomScript("使用脚本",7),
    Custom("自定义",8);


    private final String description;

    private final int value;

    DataPackageNameRulerEnum(String description, int value) {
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
     * Unknown values resolve to None, so getByValue(3) returns None.
     */
    public static DataPackageNameRulerEnum getByValue(Integer value){
        return IEnum.getByValue(DataPackageNameRulerEnum.class,value).orElse(None);
    }
}
