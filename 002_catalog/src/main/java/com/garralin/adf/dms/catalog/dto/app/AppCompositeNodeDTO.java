/*
 * Extends the catalog node with a composite node's display flags, its render index, its dataset
 * details and its own list of data nodes. Lombok equality calls the superclass, so inherited
 * fields such as children also count.
 */
package com.garralin.adf.dms.catalog.dto.app;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * @description: 组合节点
 **/
@EqualsAndHashCode(callSuper = true)
@Data
@ApiModel("应用目录组合节点")
public class AppCompositeNodeDTO extends AppCatalogNodeDTO {

    @ApiModelProperty("是否配置了图表场景")
    private Boolean hasChartScene;

    @ApiModelProperty("是否自动加载图表")
    private Boolean autoloadChart;

    @ApiModelProperty("数据时相")
    private String nodePhase;

    @ApiModelProperty("是否收藏")
    private Boolean favorite;

    @ApiModelProperty("启动时加载")
    private Boolean autoload;

    @ApiModelProperty("图层显示顺序")
    private Integer layerOrder;

    @ApiModelProperty("是否有渲染索引")
    private Boolean hasRender;

    @ApiModelProperty("节点的渲染索引")
    private DatasetRenderDTO render;

    @ApiModelProperty("数据集详情")
    private DatasetDTO serviceDataset;

    @ApiModelProperty("组合节点子节点")
    private List<AppCatalogDataNodeDTO> compositeChildren;
}
