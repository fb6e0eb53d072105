/*
 * Carries one set of metadata values and keywords to apply to several related records at once,
 * with flags that choose whether existing values and keywords are replaced.
 */
package com.garralin.adf.dms.config.dto.meta.edit;

import com.garralin.adf.dms.config.dto.meta.MetaDataValueDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MultiMetaDataEditDTO {
    @ApiModelProperty(value = "关联类型，0-资源目录", required = true)
    private Integer relatedType;
    @ApiModelProperty(value = "关联标识数组")
    private List<String> relatedIdList;

    @ApiModelProperty("元数据值")
    private List<MetaDataValueDTO> values;
    @ApiModelProperty("标签（关键词）多个用逗号隔开")
    private String keywords;

    /**
     * Both flags are boxed Booleans, so a request may leave them null.
     */
    @ApiModelProperty("是否覆盖已有元数据值")
    private Boolean overwriteValue;
    @ApiModelProperty("是否覆盖已有关键词")
    private Boolean overwriteKeywords;
}
