/*
 * Holds a district index together with a start and end level.
 */
package com.garralin.adf.dms.catalog.dto.display;

import lombok.Data;

@Data
public class AggregationLevel {
    private Short districtIndex;
    private Integer startLevel;
    private Integer endLevel;
}
