/*
 * Carries an identify query: node ids, a geometry string filter, and a buffer distance for points.
 */
package com.garralin.adf.dms.catalog.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("属性表查询")
public class IdentifyQueryFilterDTO {
    /**
     * Several node ids arrive in one comma-separated string.
     */
    @ApiModelProperty("目录节点ID,多个用逗号隔开")
    private String nodeIds;
    @ApiModelProperty("几何过滤条件")
    private String geometry;
    @ApiModelProperty("点缓冲距离")
    private Double pointBufferDistance;
}
