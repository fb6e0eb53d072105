package com.garralin.adf.dms.charts.service;

import com.garralin.adf.dms.charts.dto.ChartReportDTO;
import com.garralin.adf.dms.charts.entity.ChartReport;

import java.util.List;

public interface ChartReportService {

    /**
     * Groups as a tree; reports are included only when withDataReport is true.
     */
    List<ChartReportDTO> tree(Boolean withDataReport, String keyword);

    /**
     * Reports below the group pid, through its sub groups.
     */
    List<ChartReportDTO> listReport(String pid, String keyword);

    ChartReportDTO getDetail(String id);

    String saveReport(ChartReport report);

    void deleteReport(String id);

    void moveChartReport(String id, String pid, Integer order);
}
