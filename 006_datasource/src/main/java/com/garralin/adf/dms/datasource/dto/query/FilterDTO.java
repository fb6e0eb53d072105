/*
 * Holds one query filter: an attribute condition string, spatial filter geometries given as WKT,
 * the spatial reference id of those geometries and the spatial relation to test them with.
 */
package com.garralin.adf.dms.datasource.dto.query;

import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class FilterDTO {

    @ApiModelProperty(value = "属性过滤条件")
    private String condition;

    /**
     * Hidden from the API docs and deprecated in favour of geometryList.
     */
    @Deprecated
    @ApiModelProperty(value = "几何过滤条件", hidden = true)
    private String geometry;

    @ApiModelProperty(value = "提取空间过滤几何wkt列表")
    private List<String> geometryList;

    @ApiModelProperty(value = "几何过滤条件所属空间参考")
    private Integer geometrySrid;

    /**
     * Defaults to Intersects when the client sends no relation.
     */
    @ApiModelProperty(value = "空间关系", example = "Intersects")
    private SpatialRelationType relation = SpatialRelationType.Intersects;

}
