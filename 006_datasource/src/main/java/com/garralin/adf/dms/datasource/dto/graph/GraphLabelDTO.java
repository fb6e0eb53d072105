/*
 * Graph database label with its name, alias and integer type code.
 */
package com.garralin.adf.dms.datasource.dto.graph;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("图数据库标签")
public class GraphLabelDTO {
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("别名")
    private String aliasName;

    @ApiModelProperty("类型")
    private Integer type;
}
