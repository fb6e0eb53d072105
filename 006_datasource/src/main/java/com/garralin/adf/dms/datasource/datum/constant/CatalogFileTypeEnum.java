/*
 * Defines two catalog file kinds, a single file (code 0) and a single folder (code 1), each
 * carrying an integer code and a description exposed through IEnum.
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum CatalogFileTypeEnum implements IEnum {
    SingleFile("常规的单一文件",0),
    SingleFolder("单一文件夹",1);

    private final String description;

    private final int value;


    CatalogFileTypeEnum(String description,int value) {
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
     * Returns null when IEnum.getByValue finds no match, so callers must check the result before
     * using it.
     */
    public static CatalogFileTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(CatalogFileTypeEnum.class, value).orElse(null);
    }
}
