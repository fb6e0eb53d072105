/*
 * Carries a catalog node's id, name, description, father id and position among siblings as one
 * Lombok @Data bean, documented for Swagger.
 */
package com.garralin.adf.dms.catalog.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @description 目录节点统一实体对象
 */
@Data
@ApiModel(value = "目录节点")
public class CatalogNodeDTO {
    @ApiModelProperty(value = "目录节点唯一标识")
    private String nodeId;
    @ApiModelProperty(value = "节点名称")
    private String nodeName;
    @ApiModelProperty(value = "描述")
    private String describe;
    /**
     * Together with order, fixes where the node sits in the tree.
     */
    @ApiModelProperty(value = "父节点唯一标识")
    private String fatherId;
    /**
     * Position among the nodes that share the same fatherId.
     */
    @ApiModelProperty(value = "同父节点下的顺序")
    private Integer order;
}
