/*
 * Lombok data bean for one analysis service; AnalyseServer.toService fills its id, name, alias,
 * URL and type from each listing entry.
 */
package com.garralin.adf.gis.geosrv.analyse;

import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import lombok.Data;

import java.util.Map;

@Data
public class AnalyseService implements IGeoService {
    private String id;
    private String name;
    private String aliasName;
    private String serviceUrl;
    private ServiceType serviceType;
    private Map<String, String> serviceCapabilities;
    private IGeoServer server;
}
