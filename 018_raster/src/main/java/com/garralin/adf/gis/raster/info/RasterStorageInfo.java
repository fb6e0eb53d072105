/*
 * Holds a raster's storage type, URL and login credentials, with Lombok-generated accessors.
 */
package com.garralin.adf.gis.raster.info;

import lombok.Data;

@Data
public class RasterStorageInfo {
    private String type;
    private String url;
    private String userName;
    private String password;
}
