/*
 * Adds spatial settings to an application data node: a predefined query string, an aggregation
 * switch, and the aggregation details in an AggregationSetting. Equality includes the inherited
 * fields.
 */
package com.garralin.adf.dms.catalog.dto.app;

import com.garralin.adf.dms.catalog.dto.display.AggregationSetting;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * <p>Title: AppGeoDataNodeDTO</p>
 * <p>Description: 应用空间数据节点</p>
 */
@EqualsAndHashCode(callSuper = true)
@Data
@ApiModel("应用目录空间数据节点")
public class AppGeoDataNodeDTO extends AppCatalogDataNodeDTO {

    @ApiModelProperty("预定义查询条件")
    private String defineQueryString;

    @ApiModelProperty("是否显示聚合效果")
    private Boolean showAggregation;

    @ApiModelProperty("聚合配置")
    private AggregationSetting aggregationSetting;
}
