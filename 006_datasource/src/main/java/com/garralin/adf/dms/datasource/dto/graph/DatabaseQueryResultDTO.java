/*
 * Graph database query result as nodes (LabelDTO) and edges (RelationDTO); edges point at nodes by
 * their string ids.
 */
package com.garralin.adf.dms.datasource.dto.graph;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("图数据库查询结果")
public class DatabaseQueryResultDTO {
    @ApiModelProperty("节点")
    private List<LabelDTO> nodes;

    @ApiModelProperty("关系")
    private List<RelationDTO> edges;
}
