package com.garralin.adf.gis.geodb;

import lombok.Data;

/**
 * 手动注册数据集的参数
 */
@Data
public class RegisterDatasetParams {
    /**
     * 数据集名称(模式.表名)
     */
    private String datasetName;
    /**
     * 几何字段名，为空时取表的第一个几何字段
     */
    private String shapeFieldName;
    /**
     * 所属数据集名称
     */
    private String parentDatasetName;
    /**
     * 要素类型，Unknown为不修改
     */
    private FeatureType featureType = FeatureType.Unknown;
    /**
     * 参考比例尺
     */
    private Double referenceScale;
    /**
     * OID字段名
     */
    private String oidFieldName;
}
