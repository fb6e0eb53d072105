/*
 * Holds one scan error: the scanned path, its error text and data object.
 */
package com.garralin.adf.dms.datasource.datum.model;

import lombok.Data;

@Data
public class ScanErrorMessage {
    private String scanPath;
    private String errorInfo;
    private DatumModelDataObject dataObj;
}
