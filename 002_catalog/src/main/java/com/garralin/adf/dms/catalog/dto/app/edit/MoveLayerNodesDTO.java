/*
 * Request to move a set of layer nodes within one app catalog to the top or the bottom of the
 * layer order.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("移动图层节点的图层顺序")
public class MoveLayerNodesDTO {

    @ApiModelProperty("应用目录id")
    private String appCatalogId;

    @ApiModelProperty("节点标识数组")
    private List<String> nodeIds;

    @ApiModelProperty("操作 0-置顶 1-置底")
    private Integer operate;

}
