/*
 * Carries one folder node of a file-package model, extending ModelNodeDTO with naming-rule and
 * content settings; Lombok generates accessors, equals and hashCode, the latter two including
 * inherited state.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@ApiModel(value = "文件夹节点")
@EqualsAndHashCode(callSuper = true)
public class ModelFolderNodeDTO extends ModelNodeDTO {

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "特殊属性")
    private List<String> propertyKeys;

    @ApiModelProperty(value = "命名规则", notes = "com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum")
    private Integer nameRule;

    @ApiModelProperty(value = "命名规则的内容")
    private String ruleContent;

    /**
     * Read together with ruleContent: the Swagger notes tie this integer code to
     * CustomNameRulerTypeEnum.
     */
    @ApiModelProperty(value = "命名规则内容的类型", notes = "com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;

    /**
     * Boxed Boolean, so it stays null when a client leaves it out.
     */
    @ApiModelProperty(value = "是否包含所有子文件夹和文件")
    private Boolean containsSubFoldersAndFiles;

    @ApiModelProperty(value = "是否可作为空文件夹存在")
    private Boolean canBeEmpty;
}
