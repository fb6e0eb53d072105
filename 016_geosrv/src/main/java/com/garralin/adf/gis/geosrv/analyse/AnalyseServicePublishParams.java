/*
 * Input to AnalyseServer.publishService, which casts to this type: the dataset and its connection,
 * service name and alias, key and geometry columns, field list and target type; a null
 * isSpatialTable is sent as 0.
 */
package com.garralin.adf.gis.geosrv.analyse;

import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.publish.IServicePublishParams;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import lombok.Data;

import java.util.List;

@Data
public class AnalyseServicePublishParams implements IServicePublishParams {
    private String serviceName;
    private String serviceAliasName;
    private PublishDataset publishDataset;
    private String oidField;

    private String geometryField;

    private List<AnalyseServicePublishField> fieldList;

    private ServiceType serviceType;

    private Boolean isSpatialTable;
}
