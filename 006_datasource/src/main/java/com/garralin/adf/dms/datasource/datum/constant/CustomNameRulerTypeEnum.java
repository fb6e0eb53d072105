/*
 * Tells a custom naming rule given as a plain string (code 0) from one given as a script (code 1),
 * exposing code and description through IEnum.
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum CustomNameRulerTypeEnum implements IEnum {
    /**
     * This constant is named String and shadows java.lang.String inside the enum, which is why the
     * fields and constructor spell out java.lang.String.
     */
    String("字符串",0),
    Script("脚本",1);

    private final java.lang.String description;

    private final int value;

    CustomNameRulerTypeEnum(java.lang.String description, int value) {
        this.description = description;
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public java.lang.String getDesc() {
        return description;
    }

    /**
     * Gives null for a value that matches no constant.
     */
    public static CustomNameRulerTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(CustomNameRulerTypeEnum.class, value).orElse(null);
    }
}
