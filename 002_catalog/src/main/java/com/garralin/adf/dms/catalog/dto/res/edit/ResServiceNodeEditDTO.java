/*
 * Edit form for a service node that adds the bounding box to the inherited dataset edit fields.
 * The required flags only mark the API documentation, because Swagger annotations enforce no
 * validation.
 */
package com.garralin.adf.dms.catalog.dto.res.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 资源目录服务节点属性编辑
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("资源目录服务节点属性编辑")
public class ResServiceNodeEditDTO extends ResDatasetNodeEditDTO {
    /**
     * 范围
     */
    @ApiModelProperty(value = "四至-minX", required = true)
    private Double serviceMinX;

    @ApiModelProperty(value = "四至-minY", required = true)
    private Double serviceMinY;

    @ApiModelProperty(value = "四至-maxX", required = true)
    private Double serviceMaxX;

    @ApiModelProperty(value = "四至-maxY", required = true)
    private Double serviceMaxY;
}
