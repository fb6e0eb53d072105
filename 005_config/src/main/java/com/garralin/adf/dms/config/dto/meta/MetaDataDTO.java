/*
 * Carries one metadata record that is linked to another object by a related type and related id,
 * with its values and keyword tags.
 */
package com.garralin.adf.dms.config.dto.meta;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MetaDataDTO {
    @ApiModelProperty("标识")
    private Long id;

    @ApiModelProperty("关联类型")
    private Integer relatedType;

    @ApiModelProperty("关联标识")
    private String relatedId;

    /**
     * Lombok adds no initial value, so this list may be null.
     */
    @ApiModelProperty("元数据值")
    private List<MetaDataValueDTO> values;

    @ApiModelProperty("标签（关键词）")
    private List<String> keywords;
}
