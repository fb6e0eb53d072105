/*
 * Groups a vector-tile server's settings into one object: the unit map, grid pyramids, cache
 * datasources and rendering engine URL. Lombok supplies the accessors. The generated equals
 * compares the map and lists through their own equals, so it also relies on the equals of
 * VTileGrid and VTileDatasource.
 */
package com.garralin.adf.dms.datasource.dto.renderindex;

import com.garralin.adf.gis.geosrv.vtile.VTileDatasource;
import com.garralin.adf.gis.geosrv.vtile.VTileGrid;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;
import java.util.Map;

@EqualsAndHashCode
@ToString
@ApiModel(value = "矢量瓦片服务器属性")
public class VTilePropertiesDTO {
    @ApiModelProperty(value = "坐标单位")
    @Getter
    @Setter
    private Map<String, String> gridUnit;

    @ApiModelProperty(value = "格网金字塔")
    @Getter
    @Setter
    private List<VTileGrid> grids;

    @ApiModelProperty(value = "切片缓存库")
    @Getter
    @Setter
    private List<VTileDatasource> cacheDatasources;

    @ApiModelProperty(value = "渲染引擎地址")
    @Getter
    @Setter
    private String mapServerUrl;
}
