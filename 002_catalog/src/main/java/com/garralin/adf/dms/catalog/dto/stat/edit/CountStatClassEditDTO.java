/*
 * One request serves both add and update of a statistic class: an empty id means add, and an empty
 * fatherId puts the class at the top level.
 */
package com.garralin.adf.dms.catalog.dto.stat.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("编辑统计成果分类")
public class CountStatClassEditDTO {
    @ApiModelProperty("分类标识，新增时不填")
    private Long id;

    @ApiModelProperty("父分类标识，顶级分类不填")
    private Long fatherId;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("描述")
    private String des;
}
