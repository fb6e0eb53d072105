/*
 * Parameter group with its parameters nested. Their groupId and groupKey refer to this group's id
 * and key.
 */
package com.garralin.adf.dms.config.dto.sysparam;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class SysParamGroupDTO {

    @ApiModelProperty("标识")
    private Long id;

    @ApiModelProperty("分组key")
    private String key;

    @ApiModelProperty("分组名称")
    private String name;

    @ApiModelProperty("描述")
    private String desc;

    @ApiModelProperty("参数")
    private List<SysParamDTO> params;
}
