/*
 * Node of a metadata template field tree. A group, with fieldType -1, holds its fields in
 * children, and each field names its group through pid.
 */
package com.garralin.adf.dms.config.dto.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MetaTemplateFieldDTO {

    @ApiModelProperty("标识")
    private Long id;

    @ApiModelProperty("所属分组标识")
    private Long pid;

    @ApiModelProperty("模板标识")
    private Long templateId;

    @ApiModelProperty("字段名")
    private String name;

    @ApiModelProperty("字段类型（MetaTemplateFieldType的值，分组为-1）")
    private Integer fieldType;

    @ApiModelProperty("字典编码")
    private String dictionaryKey;

    @ApiModelProperty("默认值")
    private String defaultValue;

    /**
     * Boxed types let null mean unset for length, nullable, order and multiSelect.
     */
    @ApiModelProperty("长度")
    private Integer length;

    @ApiModelProperty("是否可为空")
    private Boolean nullable;

    @ApiModelProperty("排序号")
    private Integer order;

    @ApiModelProperty("字典值是否多选")
    private Boolean multiSelect;

    @ApiModelProperty("子字段")
    private List<MetaTemplateFieldDTO> children;
}
