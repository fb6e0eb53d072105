/*
 * Chart scene row extended with child nodes and a count of the scenes under a group, for returning
 * the scene tree. equals and hashCode also cover the inherited fields.
 */
package com.garralin.adf.dms.charts.dto;

import com.garralin.adf.dms.charts.entity.ChartScene;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ChartSceneDTO extends ChartScene {
    @ApiModelProperty("子节点")
    private List<ChartSceneDTO> children;

    @ApiModelProperty("分组下的场景数量")
    private Integer sceneCount;
}
