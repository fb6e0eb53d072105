package com.garralin.adf.dms.charts.dto;

import com.garralin.adf.dms.common.dto.FieldDTO;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A field of an indicator's data, stored with the indicator and completed from the data source.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class IndicatorFieldDTO extends FieldDTO {
}
