/*
 * Carries the key, name and optional description for a new dictionary; required marks only the API
 * docs and adds no validation.
 */
package com.garralin.adf.dms.config.dto.dict.edit;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @ClassName DmDictionaryCreateDTO
 **/
@Data
public class DmDictionaryCreateDTO {
    @ApiModelProperty(value = "字典编码",required = true)
    private String dictionaryKey;

    @ApiModelProperty(value = "字典名称",required = true)
    private String dictionaryName;

    @ApiModelProperty(value = "字典描述")
    private String dictionaryDes;
}
