/*
 * One metadata field value, with template and field-group names attached for display.
 */
package com.garralin.adf.dms.config.dto.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class MetaDataValueDTO {

    @ApiModelProperty("标识")
    private String id;

    @ApiModelProperty("字段名")
    private String fieldName;

    /**
     * Field type code. The value is kept as text whatever the type.
     */
    @ApiModelProperty("字段类型")
    private Integer type;

    @ApiModelProperty("值")
    private String value;

    @ApiModelProperty("模板标识")
    private Long templateId;

    @ApiModelProperty("模板名称")
    private String templateName;

    @ApiModelProperty("字段分组名称")
    private String groupName;
}
