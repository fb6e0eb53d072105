/*
 * Group level of the base map scheme tree, sitting between a base map and its services.
 */
package com.garralin.adf.dms.config.dto.baselayermap;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class BaseMapGroupDTO {

    @ApiModelProperty(value = "标识，为空时新增")
    private String id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "所属底图标识")
    private String baseMapId;

    @ApiModelProperty(value = "是否默认")
    private Boolean isDefault;

    @ApiModelProperty(value = "排序号")
    private Integer order;

    /**
     * The element type is the scheme-tree service DTO, which adds no fields to the basemap
     * package's service DTO.
     */
    @ApiModelProperty(value = "分组下的服务")
    private List<BaseMapServiceDTO> services;
}
