/*
 * Input for editing one metadata record's values and keywords. Either may be null to leave it as
 * it is.
 */
package com.garralin.adf.dms.config.dto.meta.edit;

import com.garralin.adf.dms.config.dto.meta.MetaDataValueDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MetaDataEditDTO {

    @ApiModelProperty(value = "元数据标识", required = true)
    private Long id;

    @ApiModelProperty("元数据值，为空时不修改")
    private List<MetaDataValueDTO> values;

    /**
     * For example, "river,flood" gives two keywords.
     */
    @ApiModelProperty("标签（关键词）多个用逗号隔开，为空时不修改")
    private String keywords;
}
