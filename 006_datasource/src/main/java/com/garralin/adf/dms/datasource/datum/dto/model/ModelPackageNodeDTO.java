/*
 * Describes a data-package node of a model tree, adding to ModelNodeDTO one Integer code whose
 * values the notes tie to ModelNameRulerEnum.
 */
package com.garralin.adf.dms.datasource.datum.dto.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("数据包节点")
@Data
public class ModelPackageNodeDTO extends ModelNodeDTO {
    @ApiModelProperty(value = "模型主数据标识", notes = "com.garralin.adf.dms.datasource.datum.constant.ModelNameRulerEnum")
    private Integer modelNameRuler;

}
