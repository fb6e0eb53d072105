/*
 * A resource catalog node for the tree view. It has the common catalog node fields, a node type
 * whose values are named in ResCatalogNodeTypeEnum, and children of the same class, so whole
 * subtrees nest.
 */
package com.garralin.adf.dms.catalog.dto.res;

import com.garralin.adf.dms.catalog.dto.CatalogNodeDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 资源目录节点
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("资源目录节点")
public class ResCatalogNodeDTO extends CatalogNodeDTO {
    @ApiModelProperty(value = "节点类型", notes = "com.garralin.adf.dms.catalog.constant.ResCatalogNodeTypeEnum")
    private Integer nodeType;

    @ApiModelProperty("子节点")
    private List<ResCatalogNodeDTO> children;
}
