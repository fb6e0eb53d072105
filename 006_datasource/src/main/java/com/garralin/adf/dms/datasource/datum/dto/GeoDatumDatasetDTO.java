/*
 * Specialises the file dataset for vector spatial data by adding a spatial reference, an extent,
 * the shape field name and a feature-type code. Lombok @Data without callSuper builds equals and
 * hashCode from these four fields only and ignores the inherited ones.
 */
package com.garralin.adf.dms.datasource.datum.dto;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("矢量空间型文件数据集")
@Data
public class GeoDatumDatasetDTO extends DatumDatasetDTO {
    @ApiModelProperty("空间参考")
    private SpatialRefDTO spatialRef;
    @ApiModelProperty("范围")
    private ExtentDTO extent;
    @ApiModelProperty("shape字段")
    private String shapeField;
    /**
     * The feature type is an integer code whose meaning the annotation's notes refer to
     * com.garralin.adf.gis.geodb.FeatureType.
     */
    @ApiModelProperty(value = "要素类型", notes = "com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;
}
