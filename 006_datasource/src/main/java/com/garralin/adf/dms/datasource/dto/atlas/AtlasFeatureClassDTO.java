/*
 * Describes one feature class for the API. It adds its own properties to the dataset properties
 * inherited from AtlasDatasetDTO: the parent dataset id, the spatial reference, the extent, the
 * object-id and shape field names, a feature type code and the field list. Lombok generates the
 * accessors and toString, and equals and hashCode also compare the inherited fields.
 */
package com.garralin.adf.dms.datasource.dto.atlas;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("atlas要素类")
public class AtlasFeatureClassDTO extends AtlasDatasetDTO {

    @ApiModelProperty("父数据集id")
    private String parentId;

    @ApiModelProperty("空间参考")
    private SpatialRefDTO spatialRef;

    @ApiModelProperty("范围")
    private ExtentDTO extent;

    /**
     * Holds only the name of the object-id field, not the field definition; the definitions are in
     * fields.
     */
    @ApiModelProperty("oid字段")
    private String oidField;

    @ApiModelProperty("shape字段")
    private String shapeField;

    /**
     * Holds the integer value of com.garralin.adf.gis.geodb.FeatureType, not the enum itself.
     */
    @ApiModelProperty(value = "要素类型", notes = "com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;

    @ApiModelProperty(value = "字段")
    private List<FieldDTO> fields;
}
