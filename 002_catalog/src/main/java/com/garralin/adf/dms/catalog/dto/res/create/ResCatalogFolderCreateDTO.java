/*
 * Request to create a resource catalog folder. Only the name is required, and fatherId names the
 * parent when it is given.
 */
package com.garralin.adf.dms.catalog.dto.res.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("新增资源目录分类节点")
public class ResCatalogFolderCreateDTO {
    @ApiModelProperty("父节点唯一标识")
    private String fatherId;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("描述")
    private String describe;
}
