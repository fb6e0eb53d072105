/*
 * Carries the request for a result statistic: the catalog node to read, optional attribute and
 * geometry filters, the fields to aggregate and group by, the method code and the rounding
 * precision.
 */
package com.garralin.adf.dms.catalog.dto.query;

import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("结果统计过滤条件")
@Data
public class StatQueryFilterDTO {

    @ApiModelProperty(value = "应用目录节点标识", required = true)
    private String nodeId;

    @ApiModelProperty("属性过滤条件")
    private String condition;

    @ApiModelProperty("几何过滤条件")
    private String geometry;

    /**
     * Starts as Intersects, so a filter built without setting it still has a spatial relation.
     */
    @ApiModelProperty(value = "空间关系", example = "Intersects")
    private SpatialRelationType relation = SpatialRelationType.Intersects;

    /**
     * One string that holds several names, for example "a,b" selects two fields.
     */
    @ApiModelProperty(value = "统计字段，多个用逗号隔开", required = true)
    private String fields;

    @ApiModelProperty("分组字段")
    private String groupBy;

    /**
     * The code is matched to StatMethodEnum by value, for example 4 selects Min.
     */
    @ApiModelProperty(value = "统计方法", notes = "com.garralin.adf.dms.catalog.constant.StatMethodEnum", required = true)
    private Integer statMethod;

    @ApiModelProperty(value = "小数位数", required = true)
    private Integer precision;
}
