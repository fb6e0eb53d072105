/*
 * Holds a vector tile service's styles for the API: the configured style, the default style, and
 * every available style both as bare IDs and as full style objects.
 */
package com.garralin.adf.dms.catalog.dto;

import com.garralin.adf.gis.geosrv.vtile.VTileServiceStyle;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("矢量渲染索引样式")
public class VectorRenderStyleDTO {

    /**
     * Only a String is held here; nothing in this class checks it against styleIdList.
     */
    @ApiModelProperty("当前配置的样式ID")
    private String styleId;

    @ApiModelProperty("默认样式ID")
    private String defaultStyleId;

    @ApiModelProperty("所有样式ID")
    private List<String> styleIdList;

    /**
     * Holds full VTileServiceStyle objects, beside the bare IDs in styleIdList.
     */
    @ApiModelProperty("所有样式列表")
    private List<VTileServiceStyle> styleList;
}
