/*
 * Graph edge: a string id, a type, the ids of its start and end nodes (matching LabelDTO ids), and
 * a property map.
 */
package com.garralin.adf.dms.datasource.dto.graph;

import java.util.Map;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("关系")
public class RelationDTO {
    @ApiModelProperty("关系id")
    private String id;

    @ApiModelProperty("类型")
    private String type;

    @ApiModelProperty("起始节点id")
    private String source;

    @ApiModelProperty("终止节点id")
    private String target;

    @ApiModelProperty("属性")
    private Map<String, Object> properties;
}
