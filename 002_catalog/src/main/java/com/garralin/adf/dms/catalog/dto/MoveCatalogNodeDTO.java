/*
 * Carries a request to move a catalog node: the node, its new father, and the position of the
 * sibling it should follow.
 */
package com.garralin.adf.dms.catalog.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @description 目录树节点移动对象
 */
@Data
@ApiModel(value = "调整节点顺序")
public class MoveCatalogNodeDTO {
    @ApiModelProperty(value = "当前节点标识", required = true)
    private String nodeId;

    @ApiModelProperty(value = "移动后的父亲节点标识", required = true)
    private String fatherId;

    /**
     * Counts from 1. For example, 0 places the node first under fatherId, and 2 places it right
     * after the current second child.
     */
    @ApiModelProperty(value = "移动后上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)
    private Integer order;
}
