/*
 * Input for creating or editing an indicator class: id, name, description and parent id. The
 * duplicate-name flag is hidden from the generated API docs.
 */
package com.garralin.adf.dms.charts.dto;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

@Data
public class StatIndicatorClassEditDTO {
    @ApiModelProperty("分类标识")
    private String id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String des;

    @ApiModelProperty("父分类标识")
    private String fatherId;

    @ApiModelProperty(value = "是否允许重名", hidden = true)
    private Boolean allowNameDuplicate;
}
