/*
 * Lombok data holder for a named VTile grid, whose definition is kept as an XML string.
 */
package com.garralin.adf.gis.geosrv.vtile;

import lombok.Data;

@Data
public class VTileGrid {
    private String id;
    private String name;
    private String description;
    private Integer isDefault;
    private String xml;
}
