/*
 * Request body for editing the timing nodes of one app catalog node. It carries the node's id, the
 * resource node shown by default, a list of timing node summaries, and optional free-form
 * extension text.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "编辑应用目录时序节点")
public class AppCatalogTimingNodeEditDTO {

    @ApiModelProperty(value = "待编辑的目录节点标识", required = true)
    private String appNodeId;

    @ApiModelProperty(value = "默认显示的时序节点标识", required = true)
    private String defaultResNodeId;

    @ApiModelProperty(value = "时序节点数组", required = true)
    private List<AppDatasetNodeSummaryDTO> timingNodes;

    @ApiModelProperty(value = "扩展信息")
    private String extension;

}
