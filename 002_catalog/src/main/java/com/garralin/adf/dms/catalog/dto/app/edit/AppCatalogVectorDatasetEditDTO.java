/*
 * Edit payload for a vector dataset node. It adds a tile style id, an aggregation toggle and
 * aggregation settings to the inherited dataset edit fields.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "编辑应用目录矢量数据节点属性")
public class AppCatalogVectorDatasetEditDTO extends AppCatalogDatasetEditDTO {

    @ApiModelProperty(value = "矢量瓦片渲染样式")
    private String styleId;

    @ApiModelProperty(value = "是否显示聚合效果")
    private Boolean showAggregation;

    @ApiModelProperty(value = "聚合配置")
    private String aggregationSetting;

}
