/*
 * Carries one archive node of a file-package model between the API and its callers, adding
 * archive-specific settings to the fields inherited from ModelNodeDTO; Lombok generates accessors,
 * and equality and hashing cover the inherited fields as well as these.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

@Data
@ApiModel(value = "压缩包节点")
@EqualsAndHashCode(callSuper = true)
public class ModelCompactNodeDTO extends ModelNodeDTO {

    @ApiModelProperty(value = "压缩包类型（后缀）", example = ".zip", required = true)
    private String packageType;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "特殊属性")
    private List<String> propertyKeys;

    /**
     * Integer code whose meaning the Swagger notes tie to DataFolderNameRulerEnum, the same enum
     * folder nodes use.
     */
    @ApiModelProperty(value = "命名规则", notes = "com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum")
    private Integer nameRule;

    @ApiModelProperty(value = "命名规则的内容")
    private String ruleContent;

    @ApiModelProperty(value = "命名规则内容的类型", notes = "com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;

    @ApiModelProperty(value = "是否可作为空文件夹存在")
    private Boolean canBeEmpty;
}
