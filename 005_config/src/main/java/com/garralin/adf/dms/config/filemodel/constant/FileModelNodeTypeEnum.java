/*
 * Identifies the kind of node in a file model tree (file, folder, data package, compressed package
 * or actual file). Each constant pairs a display description with a stored code.
 */
package com.garralin.adf.dms.config.filemodel.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum FileModelNodeTypeEnum implements IEnum {

    DataFile("文件", 0),

    DataFolder("文件夹", 1),

    DataPackage("数据包", 2),


    CompactPackage("压缩包", 5),

    RealFile("文件实体", 99);


    private final String description;

    private final int value;

    FileModelNodeTypeEnum(String description, int value) {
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

    public static FileModelNodeTypeEnum getByValue(Integer value) {
        // The codes are 0, 1, 2, 5 and 99. Any other code, for example 3, yields null.
        return (FileModelNodeTypeEnum) IEnum.getByValue(FileModelNodeTypeEnum.class, value).orElse(null);
    }
}
