/*
 * Input for creating or renaming a field group of a metadata template; a null id selects creation.
 */
package com.garralin.adf.dms.config.dto.meta.edit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class MetaTemplateFieldGroupEditDTO {

    @ApiModelProperty("分组标识，为空时新增")
    private Long id;

    @ApiModelProperty("模板标识")
    private Long templateId;

    @ApiModelProperty(value = "分组名称", required = true)
    private String name;
}
