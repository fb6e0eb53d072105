/*
 * Query options for a paged dataset query. It adds a page index, a page size and flags for
 * returning counts, geometry and extents and for clipping geometry.
 */
package com.garralin.adf.dms.datasource.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("查询过滤条件")
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryFilterDTO extends QueryFilterBasicDTO {

    @ApiModelProperty(value = "分页索引", example = "0")
    private Integer pageIndex = 0;

    @ApiModelProperty(value = "每页数量", example = "10")
    private Integer rows = 10;

    @ApiModelProperty(value = "是否返回结果数量，默认true", example = "true")
    private Boolean returnCount;

    @ApiModelProperty(value = "是否返回几何图形，默认false", example = "false")
    private Boolean returnGeometry;

    @ApiModelProperty(value = "要返回的几何图形的空间参考")
    private Integer returnGeometrySrid;

    @ApiModelProperty(value = "是否返回几何图形范围，默认false", example = "false")
    private Boolean returnExtent;

    @ApiModelProperty(value = "是否裁切几何图形，默认false", example = "false")
    private Boolean cutGeometry = false;

    /**
     * Sets the Boolean defaults so these flags are not null: counts are returned, while geometry
     * and extent are not. cutGeometry gets false from its field initializer instead.
     */
    public QueryFilterDTO() {
        returnGeometry = false;
        returnExtent = false;
        returnCount = true;
    }

}
