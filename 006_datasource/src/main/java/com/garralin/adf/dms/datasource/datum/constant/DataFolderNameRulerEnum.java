/*
 * Codes the folder naming rules: a fixed name (0) or any name (1), rules tied to the main data
 * identifier (11 to 14), and custom rules (16 to 18).
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 型号目录命名规则 （型号目录下的目录的命名规则）
 */
public enum DataFolderNameRulerEnum implements IEnum {
    FixedName("固定名称",0),
    Others("任意名称",1),
    SameWithMainFile("与主数据标识同名",11),
    ContainsMainFile("包含主数据标识名称",12),
    PrefixMainFile("主数据标识名称加前缀",13),
    SuffixMainFile("主数据标识名称加后缀",14),

    /**
     * No constant has code 15, so the codes are not contiguous and lookups must go by code, not by
     * ordinal.
     */
    ContainsCustom("包含",16),
    CustomScript("自定义表达式",17),
    Custom("自定义",18);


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

    /**
     * An unmatched value, such as 15, falls back to FixedName instead of null.
     */
    public static DataFolderNameRulerEnum getByValue(Integer value){
        return IEnum.getByValue(DataFolderNameRulerEnum.class,value).orElse(FixedName);
    }
}
