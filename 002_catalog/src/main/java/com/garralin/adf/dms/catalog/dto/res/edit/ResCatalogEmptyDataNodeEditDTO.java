/*
 * One request serves both create and update of an empty resource data node: an empty nodeId means
 * create, a set one means update.
 */
package com.garralin.adf.dms.catalog.dto.res.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("保存资源目录空数据节点")
public class ResCatalogEmptyDataNodeEditDTO {
    @ApiModelProperty("节点唯一标识，为空时新增")
    private String nodeId;

    @ApiModelProperty("父节点唯一标识")
    private String fatherId;

    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;

    @ApiModelProperty("描述")
    private String describe;

    @ApiModelProperty("数据时相")
    private String dataPhase;
}
