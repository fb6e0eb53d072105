/*
 * Input for editing a metadata template found by numeric id. Field changes travel in a separate
 * MetaTemplateFieldsEditDTO.
 */
package com.garralin.adf.dms.config.dto.meta.edit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class MetaTemplateEditDTO {

    @ApiModelProperty(value = "标识", required = true)
    private Long id;

    @ApiModelProperty("模板标识")
    private String key;

    @ApiModelProperty("模板名称")
    private String name;

    @ApiModelProperty("描述")
    private String des;

    @ApiModelProperty("字段修改")
    private MetaTemplateFieldsEditDTO fields;
}
