/*
 * Request body for looking up one field value across several catalog nodes; Lombok @Data supplies
 * accessors, equals, hashCode and toString.
 */
package com.garralin.adf.dms.catalog.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 全库按字段值查询
 */
@Data
@ApiModel("全库查询")
public class QueryByFieldValueDTO {

    /**
     * required = true only marks the property in the Swagger docs; this class itself accepts null
     * for it.
     */
    @ApiModelProperty(value = "应用目录节点标识数组", required = true)
    private List<String> nodeIds;

    @ApiModelProperty(value = "查询字段名数组")
    private List<String> fields;

    @ApiModelProperty(value = "字段值", required = true)
    private String fieldValue;

    @ApiModelProperty(value = "是否是模糊查询", example = "true")
    private Boolean fuzzy;

    @ApiModelProperty(value = "返回结果数量", example = "100")
    private Integer rows;
}
