/*
 * Describes one application catalog for the API: its identity, name, description, default flag,
 * position, and how its map first loads. The start location is nested as a StartLocationDTO,
 * beside a flag saying whether to use it. The catalog also records whether layers load in their
 * initial order and whether a base map is loaded. The flags are Boolean wrappers, so they may be
 * null.
 */
package com.garralin.adf.dms.catalog.dto.app;

import com.garralin.adf.dms.catalog.dto.StartLocationDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * The required flag on name only marks the field in the Swagger docs; nothing in this class
 * enforces it. Callers that unbox the Boolean fields must handle null.
 */
@Data
@ApiModel("应用目录")
public class AppCatalogDTO {

    /**
     * 应用目录id
     */
    @ApiModelProperty("应用目录唯一标识")
    private String id;

    /**
     * 应用目录名称
     */
    @ApiModelProperty(value = "应用目录名称", required = true)
    private String name;

    /**
     * 应用目录描述
     */
    @ApiModelProperty("应用目录描述")
    private String des;

    /**
     * 是否为默认目录
     */
    @ApiModelProperty("是否为默认目录")
    private Boolean isDefault;

    /**
     * 位次
     */
    @ApiModelProperty("位次")
    private Integer order;

    /**
     * 是否启用初始位置
     */
    @ApiModelProperty("是否启用初始位置")
    private Boolean useStartLocation;

    /**
     * 目录节点的起始位置
     */
    @ApiModelProperty("目录节点的起始位置")
    private StartLocationDTO startLocation;

    /**
     * 图层是否按初始顺序加载
     */
    @ApiModelProperty("图层是否按初始顺序加载")
    private Boolean layerSortByOrder;

    /**
     * 是否加载底图
     */
    @ApiModelProperty("是否加载底图")
    private Boolean loadBaseMap;
}
