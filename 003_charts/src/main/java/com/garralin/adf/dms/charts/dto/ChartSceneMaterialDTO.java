/*
 * Material description sent to clients: id, name, extension as type, and an access URL. It does
 * not carry the stored file content.
 */
package com.garralin.adf.dms.charts.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class ChartSceneMaterialDTO {
    @ApiModelProperty("素材id")
    private String id;

    @ApiModelProperty("素材名称")
    private String name;

    @ApiModelProperty("素材类型（扩展名）")
    private String type;

    @ApiModelProperty("访问地址")
    private String url;
}
