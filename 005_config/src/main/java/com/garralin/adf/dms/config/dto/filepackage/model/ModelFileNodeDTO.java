/*
 * Carries one file node of a file-package model, extending ModelNodeDTO with format, extension,
 * naming and necessity settings; Lombok's @Data supplies accessors and toString, and because
 * callSuper is true, two nodes are equal only when their inherited fields match too.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@ApiModel(value = "文件节点")
@EqualsAndHashCode(callSuper = true)
public class ModelFileNodeDTO extends ModelNodeDTO {

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "文件格式")
    private String format;

    @ApiModelProperty(value = "后缀名")
    private String fileExtension;

    @ApiModelProperty(value = "特殊属性")
    private List<String> propertyKeys;

    /**
     * Unlike folder and archive nodes, this code is documented against DataFileNameRulerEnum.
     */
    @ApiModelProperty(value = "命名规则", notes = "com.garralin.adf.dms.config.filemodel.constant.DataFileNameRulerEnum")
    private Integer nameRule;

    @ApiModelProperty(value = "命名规则的内容")
    private String ruleContent;

    @ApiModelProperty(value = "命名规则内容的类型", notes = "com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;

    @ApiModelProperty(value = "是否必备")
    private Boolean necessary;
}
