/*
 * Edit request for a start location. It carries the fields of StartLocationDTO, plus the target
 * catalog or node id and a switch that turns its use on or off.
 */
package com.garralin.adf.dms.catalog.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("编辑起始位置")
public class StartLocationEditDTO extends StartLocationDTO {
    @ApiModelProperty(value = "目录或目录节点标识", required = true)
    private String id;

    @ApiModelProperty("是否使用起始位置")
    private Boolean useStartLocation;
}
