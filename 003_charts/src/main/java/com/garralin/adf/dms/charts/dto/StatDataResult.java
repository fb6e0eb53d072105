/*
 * Result of a statistics query: the descriptions of the returned fields and the rows. Each row is
 * a map of values keyed by name.
 */
package com.garralin.adf.dms.charts.dto;

import com.garralin.adf.dms.datasource.dto.query.ReturnField;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class StatDataResult {
    @ApiModelProperty("字段")
    private List<ReturnField> fields;

    @ApiModelProperty("数据")
    private List<Map<String, Object>> data;
}
