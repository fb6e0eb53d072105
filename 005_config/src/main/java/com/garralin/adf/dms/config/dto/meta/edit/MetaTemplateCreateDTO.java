/*
 * Input for creating a metadata template together with its initial field tree, using the same
 * field DTO as reads.
 */
package com.garralin.adf.dms.config.dto.meta.edit;

import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MetaTemplateCreateDTO {

    @ApiModelProperty(value = "模板标识", required = true)
    private String key;

    @ApiModelProperty(value = "模板名称", required = true)
    private String name;

    @ApiModelProperty("描述")
    private String des;

    @ApiModelProperty("类别")
    private String category;

    /**
     * Groups and their fields can be sent nested, since MetaTemplateFieldDTO is recursive.
     */
    @ApiModelProperty("字段")
    private List<MetaTemplateFieldDTO> fields;
}
