/*
 * Swagger-documented row for one value of a dictionary. The values of one dictionary link through
 * fatherId into a tree; level holds the depth and order holds the place among siblings.
 */
package com.garralin.adf.dms.config.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 字典值（值域中的一项，按 fatherId 组成树，顶层 fatherId 为 -1）
 */
@Data
@ApiModel("字典值")
public class DmDictValue implements Serializable {

    @ApiModelProperty(value = "字典值标识")
    private Long id;

    @ApiModelProperty(value = "字典标识")
    private Long dictionaryId;

    @ApiModelProperty(value = "父级标识")
    private Long fatherId;

    @ApiModelProperty(value = "编码")
    private String code;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "备注")
    private String remark;

    /**
     * In the tests, top-level values have level 0 and their children have level 1.
     */
    @ApiModelProperty(value = "层级")
    private Long level;

    @ApiModelProperty(value = "顺序")
    private Long order;
}
