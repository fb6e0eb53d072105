package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * @description 要素类
 */
@Data
@ApiModel("要素类")
@EqualsAndHashCode(callSuper = true)
public class FeatureClassDTO extends DatasetDTO {
    /**
     * 父数据集id
     */
    @ApiModelProperty(value = "父数据集id")
    private String parentId;

    /**
     * 空间参考
     */
    @ApiModelProperty(value = "空间参考")
    private SpatialRefDTO spatialRef;

    /**
     * 范围
     */
    @ApiModelProperty(value = "范围")
    private ExtentDTO extent;

    /**
     * oid字段
     */
    @ApiModelProperty(value = "oid字段")
    private String oidField;

    /**
     * shape字段
     */
    @ApiModelProperty(value = "shape字段")
    private String shapeField;

    /**
     * 要素类型
     *
     * @see com.garralin.adf.gis.geodb.FeatureType
     */
    @ApiModelProperty(value = "要素类型", notes = "com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;

    /**
     * 字段
     */
    @ApiModelProperty(value = "字段")
    private List<FieldDTO> fields;
}
