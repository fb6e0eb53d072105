/*
 * Describes one resource catalog node and links to its parent, so nested instances form a path
 * toward the root.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("资源目录根节点到当前节点的路径")
public class ResNodePathDTO {

    @ApiModelProperty(value = "目录节点唯一标识")
    private String nodeId;

    @ApiModelProperty(value = "节点名称")
    private String nodeName;

    /**
     * Lombok's generated equals, hashCode and toString recurse through this parent chain.
     */
    @ApiModelProperty(value = "父节点")
    private ResNodePathDTO fatherNode;

}
