/*
 * Carries one folder scan's inputs: scan model settings, a package-type flag and packages.
 */
package com.garralin.adf.dms.datasource.datum.model;

import lombok.Data;

import java.util.List;

@Data
public class ScanFileParam {
    private String folder;
    private ScanModelParam modelParam;
    private Boolean isPackageType;
    private List<DataPackage> virRealPackages;
}
