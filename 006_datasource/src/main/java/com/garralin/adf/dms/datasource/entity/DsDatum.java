/*
 * Serializable bean holding one dataset's metadata: ids, names, type codes, record count, spatial
 * reference and renderer. Lombok's @Data generates accessors, equals, hashCode and toString over
 * all fields.
 */
package com.garralin.adf.dms.datasource.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class DsDatum implements Serializable {
    private String datasetId;                    //数据集标识
    private String geoDatasetId;                 //对应的地理数据集标识
    private String name;                         //数据集名称
    private String aliasName;                    //别名
    private String dataStoreKey;                 //数据源标识
    /**
     * Wrapper types let each numeric field stay null when unset.
     */
    private Integer datumDatasetType;              //数据集类型
    private Long featureType;                    //要素类型
    private String dataModelIds;                 //数据模型id
    private Long datumCount;                     //记录数
    private String spatialDsKey;                 //空间数据源标识
    private Long srid;                           //空间参考系统srid
    private String spfWkt;                       //空间参考系统wkt
    private String datasetRender;                //图层渲染器
    private Integer modelType;                   //模型类型
}
