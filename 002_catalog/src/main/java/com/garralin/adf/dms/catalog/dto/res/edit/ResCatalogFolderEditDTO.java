/*
 * Request to change the name and description of a resource catalog folder. Both the node id and
 * the name are required.
 */
package com.garralin.adf.dms.catalog.dto.res.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("编辑资源目录分类节点")
public class ResCatalogFolderEditDTO {
    @ApiModelProperty(value = "节点唯一标识", required = true)
    private String nodeId;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("描述")
    private String describe;
}
