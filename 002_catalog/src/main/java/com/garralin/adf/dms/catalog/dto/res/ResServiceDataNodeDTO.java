/*
 * Describes a service node in the resource catalog by adding a bounding box of min and max X and Y
 * to the inherited node fields. Lombok builds the accessors, and equals and hashCode also take in
 * the parent's fields.
 */
package com.garralin.adf.dms.catalog.dto.res;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 资源目录服务节点属性
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("资源目录服务节点属性")
public class ResServiceDataNodeDTO extends ResCatalogDataNodeDTO {

    /**
     * 范围
     */
    @ApiModelProperty("四至-minX")
    private Double serviceMinX;

    @ApiModelProperty("四至-minY")
    private Double serviceMinY;

    @ApiModelProperty("四至-maxX")
    private Double serviceMaxX;

    @ApiModelProperty("四至-maxY")
    private Double serviceMaxY;
}
