/*
 * One feature in a query result, carrying its id, geometry as a string, extent, display name and a
 * map of attribute values.
 */
package com.garralin.adf.dms.datasource.dto.query;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garralin.adf.dms.common.dto.ExtentDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Map;

@ApiModel("单个数据结果")
@Data
public class FeatureResult {
    @ApiModelProperty("数据objectId")
    private Object objectId;
    @ApiModelProperty("几何图形")
    private String geometry;
    /**
     * Left out of the serialized JSON when null, so features without an extent do not carry an
     * empty field.
     */
    @ApiModelProperty("几何图形范围")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ExtentDTO extent;
    @ApiModelProperty("数据名称")
    private Object name;
    @ApiModelProperty("属性值")
    private Map<String, Object> attributes;
}
