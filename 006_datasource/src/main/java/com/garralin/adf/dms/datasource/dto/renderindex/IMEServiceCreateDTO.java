/*
 * Request body for creating a render index service for one dataset on a chosen server; the
 * required flags only mark the fields in the API docs and do not enforce them.
 */
package com.garralin.adf.dms.datasource.dto.renderindex;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @ClassName : IMEServiceCreateDTO
 */
@Data
public class IMEServiceCreateDTO {

    @ApiModelProperty(value = "数据集id", required = true)
    private String datasetId;

    @ApiModelProperty(value = "服务器的key", required = true)
    private String serverKey;

    @ApiModelProperty(value = "渲染索引服务名称", required = true)
    private String serviceName;

    @ApiModelProperty(value = "cat矢量渲染索引样式", required = true)
    private String catalogStyleJson;

}
