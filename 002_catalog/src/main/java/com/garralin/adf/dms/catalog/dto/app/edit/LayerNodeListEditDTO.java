/*
 * Batch layer edit request holding a list of per-layer flag edits plus a flag for whether to
 * update the layer order.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "编辑应用目录图层列表")
public class LayerNodeListEditDTO {


    @ApiModelProperty(value = "应用目录图层列表", required = true)
    private List<LayerNodeEditDTO> layerNodeList;

    @ApiModelProperty(value = "是否更新图层顺序", required = true, example = "false")
    private Boolean updateLayerOrder;

}
