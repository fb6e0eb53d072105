/*
 * One system parameter, whose group is given both as groupId and as groupKey.
 */
package com.garralin.adf.dms.config.dto.sysparam;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class SysParamDTO {

    @ApiModelProperty("标识")
    private Long id;

    @ApiModelProperty("参数标识")
    private String key;

    @ApiModelProperty("参数值")
    private String value;

    @ApiModelProperty("描述")
    private String desc;

    @ApiModelProperty("分组标识")
    private Long groupId;

    @ApiModelProperty("分组key")
    private String groupKey;
}
