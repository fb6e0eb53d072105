package com.garralin.adf.dms.catalog.dto.res.edit;

import java.util.LinkedHashMap;

/**
 * Other (function) application config of a dataset node, kept as the key-value JSON object the
 * client sends.
 */
public class ResDatasetNodeOtherConfig extends LinkedHashMap<String, Object> {
}
