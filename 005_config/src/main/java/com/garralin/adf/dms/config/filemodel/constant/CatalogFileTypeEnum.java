/*
 * Lists the three kinds of catalogued file entries, each pairing a display description with a
 * fixed integer code. getByValue maps a stored code back to its constant.
 */
package com.garralin.adf.dms.config.filemodel.constant;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 编目类型文件编号
 */
public enum CatalogFileTypeEnum implements IEnum {

    SingleFile("常规的单一文件", 0),

    SingleFolder("单一文件夹", 1),

    FolderWithChildren("包含所有子文件夹和子文件", 2);

    private final String description;

    private final int value;

    CatalogFileTypeEnum(String description, int value) {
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

    public static CatalogFileTypeEnum getByValue(Integer value) {
        // An unrecognised code gives null rather than a default, so callers must check the result.
        return (CatalogFileTypeEnum) IEnum.getByValue(CatalogFileTypeEnum.class, value).orElse(null);
    }

}
