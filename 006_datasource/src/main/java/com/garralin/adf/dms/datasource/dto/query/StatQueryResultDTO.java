/*
 * One row of a grouped statistic: the group values and the computed statistic values, both held in
 * maps keyed by name.
 */
package com.garralin.adf.dms.datasource.dto.query;

import java.util.Map;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("统计结果")
public class StatQueryResultDTO {
    @ApiModelProperty("分组值")
    private Map<String, String> groups;

    @ApiModelProperty("统计值")
    private Map<String, Double> values;
}
