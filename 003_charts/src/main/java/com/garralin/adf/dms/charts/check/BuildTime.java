package com.garralin.adf.dms.charts.check;

class BuildTime {
    /**
     * BuildApp regenerates this file at build time. ChartLicenseChecker counts the validity period
     * from this value, so it must stay parseable as a date.
     */
    static final String BUILD_TIME = "2025-04-28 03:26:18";
}
