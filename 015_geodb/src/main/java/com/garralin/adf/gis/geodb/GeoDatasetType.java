/*
 * Dataset types, each with a description and an integer code. The codes have gaps, and getByValue
 * gives Unknown for any code the IEnum lookup cannot match.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 数据集类型；取值与描述同数据源部分的 DatasetTypeEnum
 */
public enum GeoDatasetType implements IEnum {
    Unknown("未知类型", 0),
    FeatureDataset("要素数据集", 1),
    FeatureClass("要素类", 2),
    Table("表格", 3),
    MosaicDataset("镶嵌数据集", 6),
    TableView("视图", 7),
    GroupDataset("组合数据集", 11);

    private final String description;
    private final int value;

    GeoDatasetType(String description, int value) {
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

    public static GeoDatasetType getByValue(Integer value) {
        return IEnum.getByValue(GeoDatasetType.class, value).orElse(Unknown);
    }
}
