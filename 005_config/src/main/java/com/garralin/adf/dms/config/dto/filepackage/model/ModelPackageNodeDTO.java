/*
 * Data package node: a model tree node that adds a numeric naming-rule code.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hash code take in the inherited node fields as well as the rule code.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@ApiModel(value = "数据包节点")
public class ModelPackageNodeDTO extends ModelNodeDTO {
    @ApiModelProperty(value = "模型主数据标识", notes = "com.garralin.adf.dms.config.filemodel.constant.ModelNameRulerEnum")
    private Integer modelNameRuler;
}
