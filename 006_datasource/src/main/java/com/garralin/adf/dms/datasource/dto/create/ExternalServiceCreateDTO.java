package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("添加外部服务")
public class ExternalServiceCreateDTO {
    @ApiModelProperty("服务器标识")
    private String serverKey;

    @ApiModelProperty("服务名称")
    private String name;

    @ApiModelProperty("服务类型")
    private Integer serviceType;

    @ApiModelProperty("服务地址")
    private String url;
}
