/*
 * Carries a rectangular extent as nullable minimum and maximum x and y bounds; Lombok @Data
 * generates its accessors, equals and hashCode.
 */
package com.garralin.adf.dms.config.dto.basemap;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class BaseMapExtentDTO {

    @ApiModelProperty("x最小值")
    private Double xmin;

    @ApiModelProperty("y最小值")
    private Double ymin;

    @ApiModelProperty("x最大值")
    private Double xmax;

    @ApiModelProperty("y最大值")
    private Double ymax;
}
