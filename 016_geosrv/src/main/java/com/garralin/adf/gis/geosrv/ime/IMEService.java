/*
 * Describes one geo service behind the read-only IGeoService interface. The creator passes the
 * owning IGeoServer to the constructor, fills the other fields through setters, and consumers read
 * them through the overridden getters. The server link can only be set at construction. Every
 * other field stays null until its setter runs.
 */
package com.garralin.adf.gis.geosrv.ime;

import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;

import java.util.Map;

public class IMEService implements IGeoService {
    private String id;
    private String name;
    private String aliasName;
    private String serviceUrl;
    private ServiceType serviceType;
    private IGeoServer server;
    /**
     * Stored as given, with no copy, so getServiceCapabilities returns the same map instance and
     * any later change to it shows through.
     */
    private Map<String, String> serviceCapabilities;

    public IMEService(IGeoServer geoServer) {
        this.server = geoServer;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public void setServiceCapabilities(Map<String, String> serviceCapabilities) {
        this.serviceCapabilities = serviceCapabilities;
    }


    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    @Override
    public String getServiceUrl() {
        return serviceUrl;
    }

    @Override
    public ServiceType getServiceType() {
        return serviceType;
    }

    @Override
    public IGeoServer getServer() {
        return server;
    }

    @Override
    public Map<String, String> getServiceCapabilities() {
        return serviceCapabilities;
    }
}
