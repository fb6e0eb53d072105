/*
 * Root of the base map scheme tree, carrying its base maps nested down to services.
 */
package com.garralin.adf.dms.config.dto.baselayermap;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class BaseMapSchemeDTO {

    @ApiModelProperty(value = "标识，为空时新增")
    private String id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "编码")
    private String code;

    /**
     * Named after CmBaseLayerMap.extension, which on a scheme row holds the initial extent JSON.
     */
    @ApiModelProperty(value = "初始范围JSON")
    private String extension;

    @ApiModelProperty(value = "方案下的底图")
    private List<BaseMapCategoryDTO> baseMaps;
}
