/*
 * Names one feature by node id and object id, with a geometry string as a spatial filter.
 */
package com.garralin.adf.dms.catalog.dto.query;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class IdentifyQueryExtentFilterDTO {
    @ApiModelProperty("应用目录节点标识")
    private String nodeId;

    @ApiModelProperty("objectId")
    private Object objectId;

    @ApiModelProperty("几何过滤条件")
    private String geometry;
}
