/*
 * Holds chart data query parameters, with Lombok generating accessors; every filter defaults to
 * null and rows to 10000.
 */
package com.garralin.adf.dms.charts.dto;

import lombok.Data;

@Data
public class ChartDataQueryParam {

    private String indicator = null;

    private String yearfilter = null;

    private String xzqhfilter = null;

    private String geometryfilter = null;

    private String fieldfilter = null;

    private Integer rows = Integer.valueOf(10000);
}
