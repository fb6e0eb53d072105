package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.field.IFields;

/**
 * 要素数据集接口：同一空间参考下的要素类集合
 */
public interface IFeatureDataset extends IGeoDataset {

    /**
     * 获取空间参考
     */
    ISpatialReferenceSystem getSpatialReferenceSystem();

    /**
     * 获取范围
     */
    IEnvelope getExtent();

    /**
     * 在数据集中创建要素类
     *
     * @param name           名称
     * @param fields         字段
     * @param featureType    要素类型
     * @param shapeFieldName 几何字段名
     * @param subtypeName    子类型字段名
     * @return 要素类
     */
    IFeatureClass createFeatureClass(String name, IFields fields, FeatureType featureType, String shapeFieldName, String subtypeName);
}
