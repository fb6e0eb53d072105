/*
 * One class of statistic results as a tree node. children nests sub-classes and indicators lists
 * the results filed under this class, so a whole class tree travels in one object.
 */
package com.garralin.adf.dms.catalog.dto.stat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("统计成果分类")
public class CountStatClassDTO {
    @ApiModelProperty("分类标识")
    private Long id;

    @ApiModelProperty("父分类标识")
    private Long fatherId;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String des;

    @ApiModelProperty("顺序")
    private Integer order;

    @ApiModelProperty("子分类")
    private List<CountStatClassDTO> children;

    @ApiModelProperty("统计成果")
    private List<CountStatIndicatorDTO> indicators;
}
