/*
 * Codes three file-dataset kinds, plain (0), vector-spatial (1) and mosaic-spatial (2), so they
 * can be stored as integers and shown by description.
 */
package com.garralin.adf.dms.datasource.datum.constant;

import com.garralin.adf.gis.basic.IEnum;

/***
 * 文件数据集类型
 */
public enum DatumDatasetTypeEnum implements IEnum {
    DatumDataset("文件数据集",0),
    GeoDatumDataset("矢量空间型文件数据集",1),
    GeoMosaicDatumDataset("镶嵌数据集空间型文件数据集",2);

    private final String description;

    private final int value;


    DatumDatasetTypeEnum(String description,int value) {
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
     * Returns null for any code outside 0 to 2, so the caller must handle a stored value that
     * matches no constant.
     */
    public static DatumDatasetTypeEnum getByValue(Integer value) {
        return IEnum.getByValue(DatumDatasetTypeEnum.class, value).orElse(null);
    }
}
