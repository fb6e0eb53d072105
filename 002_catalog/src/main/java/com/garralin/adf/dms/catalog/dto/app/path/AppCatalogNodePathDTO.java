/*
 * Pairs an application catalog node id with its resource catalog node id and a path string for
 * that node.
 */
package com.garralin.adf.dms.catalog.dto.app.path;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("应用目录节点路径")
public class AppCatalogNodePathDTO {
    @ApiModelProperty("应用目录节点标识")
    private String nodeId;

    @ApiModelProperty("资源目录节点标识")
    private String resNodeId;

    @ApiModelProperty("应用目录节点路径")
    private String nodePath;
}
