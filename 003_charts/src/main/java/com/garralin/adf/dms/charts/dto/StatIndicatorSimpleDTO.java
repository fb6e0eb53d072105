/*
 * Light indicator or class node for tree listings. It holds identity, parent, order, state and
 * children, and leaves out the data source, query and field settings of StatIndicatorDTO.
 */
package com.garralin.adf.dms.charts.dto;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class StatIndicatorSimpleDTO {
    @ApiModelProperty("标识")
    private String id;

    @ApiModelProperty("父分类标识")
    private String pid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String des;

    /**
     * 0 marks a class and 1 an indicator.
     */
    @ApiModelProperty("类型（0-分类，1-指标）")
    private Integer type;

    @ApiModelProperty("顺序")
    private Integer order;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("是否启用")
    private Boolean enable;

    @ApiModelProperty("是否公开")
    private Boolean isPublic;

    /**
     * Nested nodes of the same type, which lets the list form a tree of any depth.
     */
    @ApiModelProperty("子节点")
    private List<StatIndicatorSimpleDTO> children;
}
