/*
 * Graph node: a string id, its label names as a list, and its properties as a name-to-value map.
 */
package com.garralin.adf.dms.datasource.dto.graph;

import java.util.List;
import java.util.Map;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("节点")
public class LabelDTO {
    @ApiModelProperty("节点id")
    private String id;

    @ApiModelProperty("标签")
    private List<String> types;

    @ApiModelProperty("属性")
    private Map<String, Object> properties;
}
