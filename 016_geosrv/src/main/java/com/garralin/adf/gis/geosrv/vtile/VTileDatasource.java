/*
 * Lombok data holder for a VTile data source: its connection content and its source, type and
 * status, kept as integers.
 */
package com.garralin.adf.gis.geosrv.vtile;

import lombok.Data;

@Data
public class VTileDatasource {
    private String id;
    private String name;
    private String description;
    private String connectionContent;
    private Integer source;
    private Integer type;
    private Integer status;
}
