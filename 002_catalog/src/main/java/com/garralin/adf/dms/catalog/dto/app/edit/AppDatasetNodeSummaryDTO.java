/*
 * Pairs a resource catalog dataset node id with its display name, and is the element type of the
 * timing node list.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "应用目录数据集节点信息摘要")
public class AppDatasetNodeSummaryDTO {

    @ApiModelProperty(value = "资源目录数据集节点", required = true)
    private String resNodeId;

    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;

}
