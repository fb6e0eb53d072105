/*
 * A favourite as sent or shown: the node id, its display name and the id of the favourites folder
 * that holds it.
 */
package com.garralin.adf.dms.catalog.dto.favorite;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("收藏节点")
public class FavoriteNodeDTO {
    @ApiModelProperty("节点标识")
    private String nodeId;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("收藏夹标识")
    private String pid;
}
