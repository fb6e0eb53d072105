/*
 * Chart report row extended with its child nodes, so the service can return groups and reports as
 * a tree. equals and hashCode also cover the inherited fields.
 */
package com.garralin.adf.dms.charts.dto;

import com.garralin.adf.dms.charts.entity.ChartReport;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ChartReportDTO extends ChartReport {
    @ApiModelProperty("子节点")
    private List<ChartReportDTO> children;
}
