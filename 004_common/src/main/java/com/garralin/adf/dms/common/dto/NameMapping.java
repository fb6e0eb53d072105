/*
 * Lombok-generated DTO pairing a source name with the target name it maps to.
 */
package com.garralin.adf.dms.common.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 名称映射
 *
 */
@ApiModel("名称映射")
@Data
public class NameMapping {

    @ApiModelProperty("源名称")
    private String srcName;

    @ApiModelProperty("目标名称")
    private String targetName;
}
