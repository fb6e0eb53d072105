/*
 * Function service published from a dataset: the server key, service name, integer service type
 * and the service address.
 */
package com.garralin.adf.dms.datasource.dto.funcservice;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("数据集功能服务")
public class DatasetFuncServiceDTO {
    @ApiModelProperty("服务器标识")
    private String serverKey;

    @ApiModelProperty("服务名称")
    private String serviceName;

    @ApiModelProperty("服务类型")
    private Integer serviceType;

    @ApiModelProperty("服务地址")
    private String url;
}
