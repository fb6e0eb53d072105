package com.garralin.adf.dms.catalog.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * One group of a statistic over one field.
 */
@Data
@ApiModel("统计结果")
public class StatQuerySingleResultDTO {
    @ApiModelProperty("分组值")
    private String group;

    @ApiModelProperty("统计值")
    private Double value;
}
