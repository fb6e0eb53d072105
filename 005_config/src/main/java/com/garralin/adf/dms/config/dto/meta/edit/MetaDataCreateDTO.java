/*
 * Holds the request data for creating metadata on one related record, along with its values and
 * keywords.
 */
package com.garralin.adf.dms.config.dto.meta.edit;

import com.garralin.adf.dms.config.dto.meta.MetaDataValueDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MetaDataCreateDTO {

    @ApiModelProperty(value = "关联类型，0-资源目录", required = true)
    private Integer relatedType;
    @ApiModelProperty(value = "关联标识",required = true)
    private String relatedId;

    @ApiModelProperty("元数据值")
    private List<MetaDataValueDTO> values;

    @ApiModelProperty("标签（关键词）多个用逗号隔开")
    private String keywords;
}
