/*
 * Describes a spatial reference for the API by its numeric SRID, name, WKT text and system type;
 * Lombok @Data supplies the accessors.
 */
package com.garralin.adf.dms.common.dto;

import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 空间参考
 */
@Data
@ApiModel("空间参考")
public class SpatialRefDTO {

    @ApiModelProperty("空间参考标识")
    private Integer srid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("WKT")
    private String wkt;

    @ApiModelProperty("类型")
    private SpatialReferenceSystemType type;
}
