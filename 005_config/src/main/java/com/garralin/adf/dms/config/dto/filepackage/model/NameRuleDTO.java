/*
 * One naming-rule option for model nodes. The all-args constructor takes value, desc and nodeType
 * in that order.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@ApiModel("节点命名规则")
public class NameRuleDTO {

    @ApiModelProperty("规则值")
    private Integer value;

    @ApiModelProperty("规则描述")
    private String desc;

    @ApiModelProperty(value = "节点类型", notes = "com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum")
    private Integer nodeType;
}
