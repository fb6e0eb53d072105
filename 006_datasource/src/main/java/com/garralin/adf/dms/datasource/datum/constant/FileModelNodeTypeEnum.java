/*
 * Codes the node kinds of a file model: file (0), folder (1), data package (2) and a real file
 * entity (99).
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum FileModelNodeTypeEnum implements IEnum {
    DataFile("文件",0),
    DataFolder("文件夹",1),
    DataPackage("数据包",2),
    /**
     * RealFile uses 99, outside the 0 to 2 range of the other nodes.
     */
    RealFile("文件实体",99);

    private final String description;

    private final int value;


    FileModelNodeTypeEnum(String description,int value) {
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
     * Returns null for an unmatched code.
     */
    public static FileModelNodeTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(FileModelNodeTypeEnum.class, value).orElse(null);
    }
}
