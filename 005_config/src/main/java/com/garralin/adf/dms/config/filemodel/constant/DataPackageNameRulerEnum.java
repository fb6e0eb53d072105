/*
 * Names the rules a data package's name can be checked against: no limit, containing user input, a
 * script, or a custom value. Each constant pairs a display description with a stored code.
 */
package com.garralin.adf.dms.config.filemodel.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 数据包命名限制
 */
public enum DataPackageNameRulerEnum implements IEnum {

    /**
     * 无要求
     */
    None("无限制", 0),

    /**
     * 包含
     */
    ContainsCustom("包含用户输入", 6),

    /**
     * 自定义脚本
     */
    CustomScript("使用脚本", 7),

    /**
     * 自定义值（具体值由自定义的值决定）
     */
    Custom("自定义", 8);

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

    public static DataPackageNameRulerEnum getByValue(Integer value) {
        // The codes are 0, 6, 7 and 8, so any other code, such as 1, resolves to None. Codes 6 and
        // 7 equal those of the same-named constants in DataFileNameRulerEnum.
        return (DataPackageNameRulerEnum) IEnum.getByValue(DataPackageNameRulerEnum.class, value).orElse(None);
    }

}
