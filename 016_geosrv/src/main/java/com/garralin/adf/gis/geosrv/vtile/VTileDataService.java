/*
 * Lombok data holder for one VTile data service: the group and data source ids it links, its
 * selected fields and geometry field, its cut configuration and its task id and status.
 */
package com.garralin.adf.gis.geosrv.vtile;

import lombok.Data;

import java.util.List;

@Data
public class VTileDataService {
    private String id;
    private String name;
    private String groupId;
    private String dataSourceId;
    private List<String> fields;
    private String geometryField;
    private String info;
    private String cutConfig;
    private String taskId;
    private String taskStatus;
}
