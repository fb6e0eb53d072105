/*
 * Codes how a file name is matched: no rule (0), by its relation to the main data identifier (1 to
 * 4), against a custom value (5 and 6), or by a custom expression (7).
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 型号目录和型号目录中的文件的名称规则
 */
public enum DataFileNameRulerEnum implements IEnum {

    None("无",0),
    SameWithMainFile("与主数据标识同名",1),
    ContainsMainFile("包含主数据标识",2),
    PrefixMainFile("主数据标识名加前缀",3),
    SuffixMainFile("主数据标识名加后缀",4),
    SameWithCustom("等于",5),
    ContainsCustom("包含",6),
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

    /**
     * An unmatched value yields None rather than null, so getByValue(9) returns None.
     */
    public static DataFileNameRulerEnum getByValue(Integer value){
        return IEnum.getByValue(DataFileNameRulerEnum.class,value).orElse(None);
    }
}
