/*
 * Queries chart data as a list of string-keyed maps, in cached and uncached forms taking the same
 * parameters, and lists the field names for an indicator.
 */
package com.garralin.adf.dms.charts.service;

import com.garralin.adf.dms.charts.dto.ChartDataQueryParam;

import java.util.List;
import java.util.Map;

public interface ChartDataQueryService {
  List<Map<String, Object>> queryChartDataUseCache(ChartDataQueryParam param);

  List<Map<String, Object>> queryChartData(ChartDataQueryParam param);

  List<String> queryChartDataFields(String indicator);
}
