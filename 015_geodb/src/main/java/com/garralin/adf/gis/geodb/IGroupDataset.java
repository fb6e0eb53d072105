package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.geodb.field.IFields;

/**
 * 组合数据集接口：要素类与表的分组
 */
public interface IGroupDataset extends IGeoDataset {

    /**
     * 在组合数据集中创建要素类
     */
    IFeatureClass createFeatureClass(String name, IFields fields, FeatureType featureType, String shapeFieldName, String subtypeName);

    /**
     * 在组合数据集中创建表
     */
    ITable createTable(String name, IFields fields);
}
