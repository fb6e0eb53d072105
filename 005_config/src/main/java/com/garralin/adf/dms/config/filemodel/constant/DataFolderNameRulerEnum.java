/*
 * Names the rules a data folder's name can be checked against: a fixed name, any name, forms built
 * on the main data identifier, and literal or scripted custom names. Each constant pairs a display
 * description with a stored code.
 */
package com.garralin.adf.dms.config.filemodel.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 数据文件夹命名限制
 */
public enum DataFolderNameRulerEnum implements IEnum {

    /**
     * 固定名称
     */
    FixedName("固定名称", 0),

    /**
     * 任意
     */
    Others("任意名称", 1),

    /**
     * 与主数据标识同名
     */
    SameWithMainFile("与主数据标识同名", 11),

    /**
     * 包含主数据标识
     */
    ContainsMainFile("包含主数据标识名称", 12),

    /**
     * 主数据标识名加前缀
     */
    PrefixMainFile("主数据标识名称加前缀", 13),

    /**
     * 主数据标识名加后缀
     */
    SuffixMainFile("主数据标识名称加后缀", 14),

    /**
     * 包含自定义
     */
    ContainsCustom("包含", 16),

    /**
     * 自定义脚本
     */
    CustomScript("自定义表达式", 17),

    /*
    自定义值（具体值由自定义的值决定）
     */
    Custom("自定义", 18);

    private final String description;

    private final int value;

    DataFolderNameRulerEnum(String description, int value) {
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

    public static DataFolderNameRulerEnum getByValue(Integer value) {
        // The codes are not contiguous and differ from ordinals; for example, ContainsCustom is
        // ordinal 6 but code 16. Codes 2 to 10 and 15 match no constant, so getByValue(15) returns
        // FixedName through the fallback.
        return (DataFolderNameRulerEnum) IEnum.getByValue(DataFolderNameRulerEnum.class, value).orElse(FixedName);
    }

}
