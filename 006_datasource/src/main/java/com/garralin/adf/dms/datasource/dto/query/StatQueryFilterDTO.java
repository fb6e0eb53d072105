/*
 * Filter for a statistics query, adding grouping, the statistic method code, result precision and
 * two defaulted limits to the inherited basic query filter fields.
 */
package com.garralin.adf.dms.datasource.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The generated equals and hashCode also compare the inherited fields, so two filters that differ
 * only in the base filter are unequal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("数据统计过滤条件")
public class StatQueryFilterDTO extends QueryFilterBasicDTO {

    @ApiModelProperty(value = "分组字段")
    private String groupBy;

    @ApiModelProperty(value = "统计方法", notes = "com.garralin.adf.dms.datasource.dto.query.StatMethodEnum", required = true)
    private Integer statMethod;

    @ApiModelProperty(value = "小数位数", required = true)
    private Integer precision;

    /**
     * Defaults to 100 when the request leaves it out; the null check is left to the caller.
     */
    @ApiModelProperty(value = "统计结果限制数量", required = false, example = "100")
    private Integer limitCount = 100;

    @ApiModelProperty(value = "查询超时时间", required = false, example = "10")
    private Integer queryTimeout = 10;

}
