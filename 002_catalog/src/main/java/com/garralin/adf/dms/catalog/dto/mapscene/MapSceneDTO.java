/*
 * A map scene or scene group shaped as a tree node. children holds nested entries, and type tells
 * groups (0) from scenes (1), so a whole group tree travels in one object.
 */
package com.garralin.adf.dms.catalog.dto.mapscene;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("数据场景")
public class MapSceneDTO {
    @ApiModelProperty("场景标识")
    private String id;

    @ApiModelProperty("父分类标识")
    private String pid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("类型（0-分类，1-场景）")
    private Integer type;

    @ApiModelProperty("描述")
    private String desc;

    @ApiModelProperty("图层信息")
    private String layerInfo;

    @ApiModelProperty("位置信息")
    private String location;

    @ApiModelProperty("统计面板Url")
    private String chartUrl;

    /**
     * The picture travels as base64 text, because raw bytes cannot go into a JSON string.
     */
    @ApiModelProperty("图片(base64)")
    private String pictureBase64;

    @ApiModelProperty("场景数量")
    private Integer sceneCount;

    @ApiModelProperty("子节点")
    private List<MapSceneDTO> children;
}
