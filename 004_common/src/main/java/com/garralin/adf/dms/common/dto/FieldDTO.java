/*
 * Describes one field for the API: name, alias, type as a FieldType value, nullability, default
 * value, length and scale; Lombok @Data generates the accessors, equals and hashCode.
 */
package com.garralin.adf.dms.common.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 字段信息
 */
@Data
@ApiModel("字段")
public class FieldDTO {

    @ApiModelProperty("字段名")
    private String name;

    @ApiModelProperty("别名")
    private String aliasName;

    @ApiModelProperty("字段类型（FieldType的值）")
    private Integer fieldType;

    @ApiModelProperty("是否可为空")
    private Boolean nullable;

    @ApiModelProperty("默认值")
    private String defaultValue;

    @ApiModelProperty("长度")
    private Integer length;

    @ApiModelProperty("精度")
    private Integer scale;
}
