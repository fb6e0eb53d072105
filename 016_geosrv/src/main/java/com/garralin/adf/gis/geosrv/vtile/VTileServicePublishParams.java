/*
 * Carries, through Lombok-generated accessors, the settings for publishing a vector tile service:
 * names, source fields and geometry, grid, optional data and map caches with a cut level range,
 * map center, style and SRID.
 */
package com.garralin.adf.gis.geosrv.vtile;

import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.publish.IServicePublishParams;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import lombok.Data;

import java.util.List;

@Data
public class VTileServicePublishParams implements IServicePublishParams {

    private String serviceName;
    private String serviceAliasName;
    private List<String> fieldNameList;
    private String geometryField;
    private Integer featureType;
    private Integer gridUnit;
    private String gridId;
    private String dataGroupName;
    private Boolean createDataCache = false;
    private Boolean createMapCache = false;
    private Integer cutStartLevel;
    private Integer cutEndLevel;
    private String cacheDatasourceId;
    private PublishDataset publishDataset;

    private Double centerX;
    private Double centerY;

    private String styleJson;
    private String styleId;
    private Integer srid;

    /**
     * Replaces the generated setter with a no-op, so any service type passed in is discarded.
     */
    @Override
    public void setServiceType(ServiceType serviceType) {
        //默认矢量地图服务
    }
}
