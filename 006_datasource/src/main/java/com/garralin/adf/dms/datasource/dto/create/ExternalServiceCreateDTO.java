/*
 * Request body for adding an external service: name, alias, integer service type code, address,
 * category and a free-form extension string.
 */
package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("添加外部服务")
public class ExternalServiceCreateDTO {
    @ApiModelProperty("服务名称")
    private String name;

    @ApiModelProperty("服务别名")
    private String aliasName;

    /**
     * Integer code of ServiceType from the gis module.
     */
    @ApiModelProperty("服务类型 com.garralin.adf.gis.geosrv.ServiceType")
    private Integer serviceType;

    @ApiModelProperty("服务地址")
    private String url;

    @ApiModelProperty("分类")
    private String category;

    @ApiModelProperty("扩展信息")
    private String extension;
}
