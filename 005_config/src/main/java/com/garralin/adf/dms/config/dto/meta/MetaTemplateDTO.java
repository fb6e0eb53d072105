/*
 * Metadata template with its fields. key is the identifier string, while id is the numeric
 * identifier.
 */
package com.garralin.adf.dms.config.dto.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MetaTemplateDTO {

    @ApiModelProperty("标识")
    private Long id;

    @ApiModelProperty("模板标识")
    private String key;

    @ApiModelProperty("模板名称")
    private String name;

    @ApiModelProperty("描述")
    private String des;

    /**
     * Top of a field tree, in which groups nest their fields in children.
     */
    @ApiModelProperty("字段")
    private List<MetaTemplateFieldDTO> fields;
}
