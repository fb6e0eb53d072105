/*
 * Request that copies an existing app catalog node, identified by rootId, under a parent node in a
 * target app catalog.
 */
package com.garralin.adf.dms.catalog.dto.app.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("从应用目录添加（复制）节点")
public class AppCatalogNodeCopyDTO {

    @ApiModelProperty("目标应用目录唯一标识")
    private String appCatalogId;

    @ApiModelProperty(value = "目标父节点唯一标识", required = true)
    private String fatherId;

    @ApiModelProperty(value = "应用目录节点标识", required = true)
    private String rootId;
}
