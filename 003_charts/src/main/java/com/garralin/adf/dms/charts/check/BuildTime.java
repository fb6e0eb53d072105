package com.garralin.adf.dms.charts.check;

class BuildTime {
    /**
     * BuildApp regenerates this class at build time. ChartLicenseChecker counts the validity period
     * from this value, so it must stay parseable as a date. The value is not a compile-time
     * constant, so readers load it from the regenerated class instead of copying it when they are
     * compiled.
     */
    static final String BUILD_TIME = "2025-04-28 03:26:18".toString();
}
