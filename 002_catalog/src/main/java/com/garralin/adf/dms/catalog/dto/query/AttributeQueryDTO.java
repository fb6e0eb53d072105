/*
 * Carries a paged attribute table query for one application catalog node.
 */
package com.garralin.adf.dms.catalog.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("属性表查询")
public class AttributeQueryDTO {
    @ApiModelProperty("应用目录节点标识")
    private String nodeId;

    /**
     * The documented example is 0, and rows gives the page size.
     */
    @ApiModelProperty(value = "分页索引",example = "0")
    private Integer pageIndex;

    @ApiModelProperty(value = "每页数量",example = "10")
    private Integer rows;
}
