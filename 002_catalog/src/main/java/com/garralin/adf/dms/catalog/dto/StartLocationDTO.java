/*
 * Carries the point and scale that a map view starts from when preloading, as nullable Double
 * values so that an unset value stays distinct from zero.
 */
package com.garralin.adf.dms.catalog.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("起始位置")
public class StartLocationDTO {
    /**
     * 预加载起始中心点x
     */
    @ApiModelProperty("预加载起始中心点X")
    private Double startCenterX;

    /**
     * 预加载起始中心点y
     */
    @ApiModelProperty("预加载起始中心点Y")
    private Double startCenterY;

    /**
     * 预加载起始比例尺
     */
    @ApiModelProperty("预加载起始比例尺")
    private Double startScale;

}
