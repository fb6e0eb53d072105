/*
 * Holds one scan outcome: the file data, a result flag and main file path.
 */
package com.garralin.adf.dms.datasource.datum.model;

import com.garralin.adf.dms.datasource.entity.DmFileData;
import lombok.Data;

@Data
public class ScanFileResultParam {
    private DmFileData data;
    private Boolean scanResult;
    private String mainFilePath;
}
