package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("编辑服务")
public class ServiceEditDTO {
    @ApiModelProperty("服务器标识")
    private String serverKey;

    @ApiModelProperty("服务标识")
    private String id;

    @ApiModelProperty("服务名称")
    private String name;

    @ApiModelProperty("服务别名")
    private String aliasName;
}
