/*
 * Groups the aggregation levels that apply to one district id.
 */
package com.garralin.adf.dms.catalog.dto.display;

import java.util.List;
import lombok.Data;

@Data
public class AggregationSetting {
    private Long districtId;
    private List<AggregationLevel> levels;
}
