/*
 * Per-layer edit entry that identifies a node and sets three flags: load at startup, selectable
 * and queryable.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "编辑应用目录图层节点")
public class LayerNodeEditDTO {


    @ApiModelProperty(value = "节点ID", required = true)
    private String nodeId;

    /**
     * The flags are boxed Boolean, so an omitted value stays null rather than false.
     */
    @ApiModelProperty(value = "启动时加载", required = true)
    private Boolean autoload;

    @ApiModelProperty(value = "可选择", required = true)
    private Boolean canChoose;

    @ApiModelProperty(value = "可查询", required = true)
    private Boolean canQuery;

}
