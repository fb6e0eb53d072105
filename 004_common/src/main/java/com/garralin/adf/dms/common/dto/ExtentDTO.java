/*
 * Bounding-box DTO with nullable x, y and z limits, Lombok-generated accessors, and a merge that
 * grows this extent to cover another.
 */
package com.garralin.adf.dms.common.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @description 范围
 *
 */
@ApiModel("范围")
@Data
public class ExtentDTO{

    @ApiModelProperty("x最小值")
    private Double xmin;

    @ApiModelProperty("y最小值")
    private Double ymin;

    @ApiModelProperty("x最大值")
    private Double xmax;

    @ApiModelProperty("y最大值")
    private Double ymax;

    @ApiModelProperty("z最小值")
    private Double zmin;

    @ApiModelProperty("z最大值")
    private Double zmax;

    /**
     * 范围合并
     */
    public void union(ExtentDTO other) {
        if(other != null) {
            // A null bound counts as unknown, so the other side's value is taken, and min or max
            // applies only when both exist. For example, a null xmin and other.xmin 3 give 3. The
            // z limits are never merged.
            xmin = xmin == null ? other.xmin : other.xmin == null ? xmin : Math.min(xmin, other.xmin);
            ymin = ymin == null ? other.ymin : other.ymin == null ? ymin : Math.min(ymin, other.ymin);
            xmax = xmax == null ? other.xmax : other.xmax == null ? xmax : Math.max(xmax, other.xmax);
            ymax = ymax == null ? other.ymax : other.ymax == null ? ymax : Math.max(ymax, other.ymax);
        }
    }
}
