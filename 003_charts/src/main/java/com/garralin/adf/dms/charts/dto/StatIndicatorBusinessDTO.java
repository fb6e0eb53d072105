package com.garralin.adf.dms.charts.dto;

import java.util.LinkedHashMap;

/**
 * Business information of an indicator, kept as the key-value JSON object the client sends.
 */
public class StatIndicatorBusinessDTO extends LinkedHashMap<String, Object> {
}
