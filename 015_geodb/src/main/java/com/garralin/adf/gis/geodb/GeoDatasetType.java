package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.IEnum;

/**
 * 数据集类型；取值与数据源部分的 DatasetTypeEnum 相同
 */
public enum GeoDatasetType implements IEnum {
    Unknown(0),
    /**
     * 要素数据集
     */
    FeatureDataset(1),
    /**
     * 要素类
     */
    FeatureClass(2),
    /**
     * 表格
     */
    Table(3),
    /**
     * 镶嵌数据集
     */
    MosaicDataset(6),
    /**
     * 视图
     */
    TableView(7),
    /**
     * 组合数据集
     */
    GroupDataset(11);

    private final int value;

    GeoDatasetType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    public static GeoDatasetType getByValue(Integer value) {
        return (GeoDatasetType) IEnum.getByValue(GeoDatasetType.class, value).orElse(Unknown);
    }
}
