/*
 * Edit payload for a vector service dataset node that adds only a tile style id to the inherited
 * dataset edit fields.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel(value = "编辑应用目录矢量数据节点属性")
public class AppCatalogVectorServiceDatasetEditDTO extends AppCatalogDatasetEditDTO {

    @ApiModelProperty(value = "矢量瓦片渲染样式")
    private String styleId;

}
