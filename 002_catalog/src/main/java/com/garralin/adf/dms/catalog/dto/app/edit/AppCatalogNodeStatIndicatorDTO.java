/*
 * A statistic indicator tied to an application catalog node: the StatIndicatorDTO fields plus the
 * node id. equals and hashCode cover both the inherited fields and the node id.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("应用目录节点统计指标")
public class AppCatalogNodeStatIndicatorDTO extends StatIndicatorDTO {
    @ApiModelProperty(value = "应用目录节点标识", required = true)
    private String nodeId;
}
