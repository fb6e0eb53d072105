/*
 * Describes a timing node that groups data nodes into a time sequence, with flags for chart
 * loading, timeline display and favourite state. Equality includes the inherited fields.
 */
package com.garralin.adf.dms.catalog.dto.app;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * <p>Description: 应用目录时序节点</p>
 */
@EqualsAndHashCode(callSuper = true)
@Data
@ApiModel("应用目录时序节点")
public class AppTimingNodeDTO extends AppCatalogNodeDTO {

    @ApiModelProperty("是否配置了图表场景")
    private Boolean hasChartScene;

    @ApiModelProperty("是否自动加载图表")
    private Boolean autoloadChart;

    @ApiModelProperty("默认节点")
    private String defaultNodeId;

    @ApiModelProperty("显示时间轴")
    private Boolean showTimeLine;

    @ApiModelProperty("是否收藏")
    private Boolean favorite;

    @ApiModelProperty("时序节点组")
    private List<AppCatalogDataNodeDTO> timingNodes;
}
