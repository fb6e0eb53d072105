/*
 * Tells whether a custom naming rule holds a literal string (code 0) or a script (code 1), each
 * with a display description. getByValue turns a stored code back into its constant.
 */
package com.garralin.adf.dms.config.filemodel.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 自定义命名规则类型
 */
public enum CustomNameRulerTypeEnum implements IEnum {

    /**
     * 字符串
     */
    String("字符串", 0),

    /**
     * 脚本
     */
    Script("脚本", 1);


    private final String description;

    private final int value;

    CustomNameRulerTypeEnum(String description, int value) {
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

    public static CustomNameRulerTypeEnum getByValue(Integer value) {
        // Unlike the naming-rule enums that fall back to a default constant, an unknown code here
        // gives null. So callers such as a switch on the ruler type must handle null first.
        return (CustomNameRulerTypeEnum) IEnum.getByValue(CustomNameRulerTypeEnum.class, value).orElse(null);
    }
}
