/*
 * Request for creating a function service from the dataset given by datasetId, on the server given
 * by serverKey, with its name, type and list of field names.
 */
package com.garralin.adf.dms.datasource.dto.funcservice;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("创建功能服务")
public class FuncServiceCreateDTO {
    @ApiModelProperty("数据集id")
    private String datasetId;

    @ApiModelProperty("服务器标识")
    private String serverKey;

    @ApiModelProperty("服务名称")
    private String serviceName;

    @ApiModelProperty("服务类型")
    private Integer serviceType;

    @ApiModelProperty("字段")
    private List<String> fields;
}
