/*
 * Names the rules a data file's name can be checked against. They run from no rule, through
 * matching, containing, prefixing or suffixing the main data identifier, to literal or scripted
 * custom names. Each constant pairs a display description with a stored code from 0 to 7.
 */
package com.garralin.adf.dms.config.filemodel.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 数据文件命名规则类型
 */
public enum DataFileNameRulerEnum implements IEnum {

    /**
     * 无要求
     */
    None("无", 0),

    /**
     * 与主数据标识同名
     */
    SameWithMainFile("与主数据标识同名", 1),

    /**
     * 包含主数据标识
     */
    ContainsMainFile("包含主数据标识", 2),

    /**
     * 主数据标识名加前缀
     */
    PrefixMainFile("主数据标识名加前缀", 3),

    /**
     * 主数据标识名加后缀
     */
    SuffixMainFile("主数据标识名加后缀", 4),

    /**
     * 等于自定义
     */
    SameWithCustom("等于", 5),

    /**
     * 包含自定义
     */
    ContainsCustom("包含", 6),

    /**
     * 自定义脚本
     */
    CustomScript("自定义表达式",7);

    private final String description;

    private final int value;

    DataFileNameRulerEnum(String description, int value) {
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

    public static DataFileNameRulerEnum getByValue(Integer value) {
        // An unknown code falls back to None, so an unrecognised stored rule imposes no naming
        // requirement instead of yielding null.
        return (DataFileNameRulerEnum) IEnum.getByValue(DataFileNameRulerEnum.class, value).orElse(None);
    }
}
