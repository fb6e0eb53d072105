/*
 * Holds the settings of one vector tile map service that runs on a given map server, and builds
 * its request URLs. The setters are package-private, so only code in this package fills the
 * fields. The no-argument URL and capability methods pass the stored default style to their styled
 * overloads. A data-service flag switches both builders from name-based paths to id-based paths
 * that always use the default style marker.
 */
package com.garralin.adf.gis.geosrv.vtile;

import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VTileService implements IGeoService {

    /**
     * 服务id
     */
    private String id;

    /**
     * 服务名字
     */
    private String name;

    /**
     * 别名
     */
    private String aliasName;

    private String extra;

    /**
     * 服务类型
     */
    private ServiceType serviceType;

    /**
     * 地图服务器url地址
     */
    private String mapServerUrl;

    /**
     * 服务默认风格id
     */
    private String styleId;

    /**
     * 数据服务id列表
     */
    private List<String> dataServiceIds;

    /**
     * 数据服务表名列表
     */
    private List<String> dataServiceTableNames;

    /**
     * 是否有标注
     */
    private Boolean hasLabel;

    /**
     * 是否为数据服务
     */
    private Boolean isDataService = false;

    /**
     * 地图服务cut任务配置
     */
    private String cutConfig;

    /**
     * 地图服务cut任务id
     */
    private String taskId;

    /**
     * cut任务状态
     */
    private String taskStatus;

    private String info;

    /**
     * 地图服务连接的图服务器定义
     */
    private IGeoServer geoServer;

    /**
     * The server is fixed here; every other field stays null (the data-service flag false) until
     * the package setters fill it.
     */
    public VTileService(IGeoServer geoServer) {
        this.geoServer = geoServer;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getAliasName() {
        return this.aliasName;
    }

    @Override
    public ServiceType getServiceType() {
        return this.serviceType;
    }

    public String getMapServerUrl() {
        return this.mapServerUrl;
    }

    public String getStyleId() {
        return this.styleId;
    }

    public List<String> getDataServiceIds() {
        return this.dataServiceIds;
    }

    public List<String> getDataServiceTableNames() {
        return this.dataServiceTableNames;
    }

    public Boolean getHasLabel() {
        return this.hasLabel;
    }

    @Override
    public String getServiceUrl() {
        // Result depends on setStyleId having been called; a null stored style gives the plain URL
        // with no query.
        return getServiceUrl(styleId);
    }

    @Override
    public Map<String, String> getServiceCapabilities() {
        return getServiceCapabilities(styleId);
    }

    @Override
    public IGeoServer getServer() {
        return geoServer;
    }

    /**
     * Data services ignore the style argument, e.g. base "B" and id "d1" give
     * B/vmap/d1/getMap?styleId=_default__.
     */
    public String getServiceUrl(String styleId) {
        //data-service
        if (Boolean.TRUE.equals(this.isDataService)) {
            return String.format("%s/vmap/%s/getMap?styleId=_default__", getMapServerUrl(), getId());
        }
        // Map services are addressed by name under all; null, empty or the default marker leaves
        // the query off, while style s2 for roads gives B/all/roads/getMap?styleId=s2.
        String url = String.format("%s/all/%s/getMap", getMapServerUrl(), getName());
        //map-service
        if (styleId != null && styleId.length() > 0 && !styleId.equals("_default__")) {
            url = String.format("%s?styleId=%s", url, styleId);
        }
        return url;
    }

    /**
     * Builds five endpoints that share one service segment and one query suffix; unlike
     * getServiceUrl, mapImg uses vmap for map services as well. Each call returns a new map.
     */
    public Map<String, String> getServiceCapabilities(String styleId) {
        Map<String, String> capabilities = new HashMap<String, String>();
        String serviceName = this.name;
        String param = "";
        if (Boolean.TRUE.equals(this.isDataService)) {
            serviceName = this.id;
            param = "?styleId=_default__";
        } else if (styleId != null && styleId.length() > 0 && !styleId.equals("_default__")) {
            param = String.format("?styleId=%s", styleId);
        }

        capabilities.put("mapImg", String.format("%s/vmap/%s/getMap%s", getMapServerUrl(), serviceName, param));
        capabilities.put("labelImg", String.format("%s/label/%s/getImg%s", getMapServerUrl(), serviceName, param));
        capabilities.put("labelData", String.format("%s/label/%s/getData%s", getMapServerUrl(), serviceName, param));
        capabilities.put("labelImgData", String.format("%s/label/%s/getImgData%s", getMapServerUrl(), serviceName, param));
        capabilities.put("all", String.format("%s/all/%s/getMap%s", getMapServerUrl(), serviceName, param));

        return capabilities;
    }

    void setId(String id) {
        this.id = id;
    }

    void setName(String name) {
        this.name = name;
    }

    void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    void setMapServerUrl(String mapServerUrl) {
        this.mapServerUrl = mapServerUrl;
    }

    void setStyleId(String styleId) {
        this.styleId = styleId;
    }

    void setDataServiceIds(List<String> dataServiceIds) {
        this.dataServiceIds = dataServiceIds;
    }

    void setDataServiceTableNames(List<String> dataServiceTableNames) {
        this.dataServiceTableNames = dataServiceTableNames;
    }

    void setHasLabel(Boolean hasLabel) {
        this.hasLabel = hasLabel;
    }

    public String getCutConfig() {
        return cutConfig;
    }

    void setCutConfig(String cutConfig) {
        this.cutConfig = cutConfig;
    }

    public String getTaskId() {
        return taskId;
    }

    void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    public String getInfo() {
        return info;
    }

    void setInfo(String info) {
        this.info = info;
    }

    /**
     * Null acts like false, since both URL builders test Boolean.TRUE.equals.
     */
    void setIsDataService(Boolean dataService) {
        isDataService = dataService;
    }
}
