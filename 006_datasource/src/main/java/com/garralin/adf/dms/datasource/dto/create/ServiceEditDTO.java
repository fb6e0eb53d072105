/*
 * Request body for editing a service, addressed by its string id; only the alias, address and
 * extension can be changed through it.
 */
package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("编辑服务")
public class ServiceEditDTO {
    @ApiModelProperty("服务id")
    private String id;

    @ApiModelProperty("服务别名")
    private String aliasName;

    @ApiModelProperty("服务地址")
    private String url;

    @ApiModelProperty("扩展信息")
    private String extension;
}
