/*
 * Serializable value-domain dictionary definition, with Swagger annotations describing each field
 * for API documentation; Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.garralin.adf.dms.config.entity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.io.Serializable;

/**
 * 值域配置
 */
@Data
@ApiModel("值域配置")
public class DmDictionary implements Serializable {

    /**
     * Numeric primary identifier, separate from the string dictionaryKey code.
     */
    @ApiModelProperty(value = "字典标识")
    private Long dictionaryId;

    @ApiModelProperty(value = "字典编码")
    private String dictionaryKey;

    @ApiModelProperty(value = "字典名称")
    private String dictionaryName;

    @ApiModelProperty(value = "字典编码长度")
    private Long dictionaryLength;

    @ApiModelProperty(value = "字典类型")
    private Long dictionaryType;

    @ApiModelProperty(value = "字典描述")
    private String dictionaryDes;

}
