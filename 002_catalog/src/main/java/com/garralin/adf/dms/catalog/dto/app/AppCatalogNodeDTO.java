/*
 * Carries one node of an application catalog tree for the API. Lombok generates the accessors, and
 * equals/hashCode include the inherited CatalogNodeDTO fields.
 */
package com.garralin.adf.dms.catalog.dto.app;

import com.garralin.adf.dms.catalog.dto.CatalogNodeDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 应用目录节点
 */
@EqualsAndHashCode(callSuper = true)
@Data
@ApiModel("应用目录节点列表")
public class AppCatalogNodeDTO extends CatalogNodeDTO {
    @ApiModelProperty("应用目录唯一标识")
    private String appCatalogId;

    /**
     * The notes name AppCatalogNodeTypeEnum as the source of the integer codes.
     */
    @ApiModelProperty(value = "节点类型",notes = "com.garralin.adf.dms.catalog.constant.AppCatalogNodeTypeEnum")
    private Integer nodeType;

    @ApiModelProperty("目录图片(base64)")
    private String picture;

    @ApiModelProperty("图层数量")
    private Integer layerCount;

    @ApiModelProperty("子节点")
    private List<AppCatalogNodeDTO> children;

    @ApiModelProperty("扩展信息")
    private String extension;
}
