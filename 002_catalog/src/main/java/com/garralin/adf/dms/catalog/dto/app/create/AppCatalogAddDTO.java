/*
 * Request body naming an app catalog, a parent node, and one string of resource-catalog node ids
 * to add under that parent.
 */
package com.garralin.adf.dms.catalog.dto.app.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("从资源目录添加节点")
public class AppCatalogAddDTO {

    @ApiModelProperty("应用目录唯一标识")
    private String appCatalogId;

    @ApiModelProperty("父节点唯一标识")
    private String fatherId;

    @ApiModelProperty("资源目录节点（多个用逗号隔开）")
    private String resNodeIds;
}
