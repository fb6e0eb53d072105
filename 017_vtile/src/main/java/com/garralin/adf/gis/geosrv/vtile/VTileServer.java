/*
 * Acts as an HTTP client for a vector tile server's management API, covering service listing,
 * lookup, publishing, caching, styling and deletion. Every request goes through doPost, doPostJson
 * or doGet, which add the same token header, and most replies are JSON objects whose "status"
 * field is compared with "OK" ignoring case. Publishing chains the steps in order: ensure the
 * source database is registered, resolve the data group, register a data service, optionally cut a
 * data cache, create the map service, import a style, re-read the service, then optionally cut a
 * map cache. The lazily filled mapServerUrl is the only mutable field these methods share.
 */
package com.garralin.adf.gis.geosrv.vtile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.basic.util.XmlUtil;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.publish.IServicePublishParams;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class VTileServer implements IGeoServer {

    private final static Logger log = LoggerFactory.getLogger(VTileServer.class);
    /**
     * Prefix for every endpoint; each request URL is built as String.format("%s/...", baseUrl).
     */
    private final String baseUrl;
    private final String userName;
    private final String password;
    /**
     * Cache for the preview base URL, filled by getMapServerUrl and reassigned by testConnect. A
     * null or empty value counts as unset, so such a value causes a new request on the next read.
     */
    private String mapServerUrl;
    /**
     * Milliseconds. getServices() also passes it as the row count of the unpaged listing.
     */
    private final int defaultTimeout = 10000;

    public VTileServer(String url, String userName, String password) {
        this.baseUrl = url;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public boolean testConnect() {
        // getMapServerUrl returns the cached value without a request once one is set. A non-OK
        // reply throws instead of yielding false.
        mapServerUrl = getMapServerUrl();
        return mapServerUrl != null && mapServerUrl.length() > 0;
    }

    @Override
    public String getUrl() {
        return baseUrl;
    }

    @Override
    public List<IGeoService> getServices() {
        // Requests page 0 with 10000 rows (the value of defaultTimeout) and no keyword, then keeps
        // only the list and drops the total.
        return queryServices(null, 0, defaultTimeout).getList();
    }

    @Override
    public PageList<IGeoService> getServices(List<ServiceType> serviceTypes, String serviceNamePattern, int page, int count) {
        // This server holds only vector tile services. A null or empty type list means "any type"
        // and is queried. A list that lacks VectorTileService returns an empty PageList without
        // any request.
        if (serviceTypes == null || serviceTypes.size() == 0 || serviceTypes.contains(ServiceType.VectorTileService))
            return queryServices(serviceNamePattern, page, count);
        return new PageList<>();
    }

    @Override
    public void deleteService(ServiceType serviceType, String serviceName) {
        // getService returns null on a non-OK reply or a nameless record, so an unknown name makes
        // this method return quietly. The cast relies on toService building VTileService
        // instances.
        VTileService service = (VTileService) getService(serviceType, serviceName);
        if (service == null)
            return;
        String id = service.getId();
        String taskStatus = service.getTaskStatus();
        // stopCutData catches and logs its own errors, so a failed stop does not block the
        // deletion below.
        stopCutData(service.getTaskId(), taskStatus);
        String url = String.format("%s/service/vector/delete.do", baseUrl);
        log.info(url, id);
        Map<String, String> params1 = new HashMap<>();
        params1.put("ids", id);
        String result = doPost(url, params1, 10000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        // A non-OK reply throws here, before the loop below, so the linked data services stay in
        // place when the map service cannot be deleted.
        if (!"OK".equalsIgnoreCase(jsonObj.getString("status")))
            throw new RuntimeException("删除服务失败!" + jsonObj.getString("message"));
        log.info(serviceName + "服务删除成功");
        //删除关联的数据服务
        if (service.getDataServiceIds() != null) {
            for (String dataServiceId : service.getDataServiceIds()) {
                VTileDataService vTileDataService = getDataServiceById(dataServiceId);
                if (vTileDataService != null)
                    deleteDataService(vTileDataService);
            }
        }
    }

    @Override
    public IGeoService getService(ServiceType serviceType, String serviceName) {
        Map<String, String> params = new HashMap<>(0);
        params.put("serviceName", serviceName);
        // The detail endpoint is queried by service name, not by id.
        String result = doPost(String.format("%s/service/vector/detail.do", baseUrl), params, defaultTimeout);
        JSONObject jsonObj = JSONObject.parseObject(result);
        if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
            log.warn(serviceName + "获取服务详情失败!" + jsonObj.getString("message"));
            return null;
        }
        return toService(jsonObj.getJSONObject("data"));
    }

    @Override
    public IGeoService publishService(IServicePublishParams serviceParams) {
        // Only VTileServicePublishParams are accepted; any other implementation fails this cast
        // with ClassCastException.
        VTileServicePublishParams vparam = (VTileServicePublishParams) serviceParams;
        // ensureDatasourceId returns "" when saving a new database fails, hence the empty check.
        String dataServiceSourceId = ensureDatasourceId(vparam.getPublishDataset());
        if (dataServiceSourceId == null || dataServiceSourceId.length() == 0)
            throw new RuntimeException("数据源注册失败");
        // With autoBuild true a missing group is created, and a blank group name yields "-1".
        // registerLayer may add a "_n" suffix to the name, which is why the name is read back from
        // the returned service.
        VTileDataService dataService = registerLayer(vparam, dataServiceSourceId,
                getDataGroupId(vparam.getDataGroupName(), true)
        );
        String dataServiceName = dataService.getName();
        String dataServiceId = dataService.getId();
        //创建数据缓存
        if (Boolean.TRUE.equals(vparam.getCreateDataCache())) {
            String cacheDatasourceId = vparam.getCacheDatasourceId();
            // Falls back to the first datasource from getMongoDatasource. If that list is empty
            // the id stays null or empty, and createDataCache throws before the map service is
            // created.
            if (cacheDatasourceId == null || cacheDatasourceId.length() == 0) {//未指定时用第一个mongo库
                List<VTileDatasource> vtileDatasources = getMongoDatasource();
                if (vtileDatasources.size() > 0) {
                    cacheDatasourceId = vtileDatasources.get(0).getId();
                }
            }
            // The list is [start, end], with 4 and 14 as defaults. For example, start null and end
            // 12 gives [4, 12].
            List<Integer> cutLevels = new ArrayList<>();
            cutLevels.add(vparam.getCutStartLevel() == null ? 4 : vparam.getCutStartLevel());
            cutLevels.add(vparam.getCutEndLevel() == null ? 14 : vparam.getCutEndLevel());
            createDataCache(cacheDatasourceId, cutLevels, dataServiceId);
        }
        // Only a failure here triggers removal of the new data service. Failures in the later
        // steps leave the registered services in place.
        try {
            //注册地图服务
            createMapService(vparam.getServiceName(), vparam.getServiceAliasName(), dataServiceId);
        } catch (Exception e) {
            deleteDataService(dataService);
            throw new RuntimeException(e);
        }
        //导入渲染索引
        importPublishStyle(vparam, dataServiceName);
        //获取服务
        IGeoService geoService = getService(ServiceType.VectorTileService, vparam.getServiceName());
        if (geoService == null) throw new RuntimeException(vparam.getServiceName() + "服务发布失败！");
        log.info(vparam.getServiceName() + "服务发布成功");
        //创建地图服务缓存
        if (Boolean.TRUE.equals(vparam.getCreateMapCache())) {
            String cacheDatasourceId = vparam.getCacheDatasourceId();
            if (cacheDatasourceId == null || cacheDatasourceId.length() == 0) {//未指定时用第一个mongo库
                List<VTileDatasource> vtileDatasources = getMongoDatasource();
                if (vtileDatasources.size() > 0) {
                    cacheDatasourceId = vtileDatasources.get(0).getId();
                }
            }
            List<Integer> cutLevels = new ArrayList<>();
            cutLevels.add(vparam.getCutStartLevel() == null ? 4 : vparam.getCutStartLevel());
            cutLevels.add(vparam.getCutEndLevel() == null ? 14 : vparam.getCutEndLevel());
            createMapCache(cacheDatasourceId, cutLevels, geoService.getId());
        }
        return geoService;
    }

    /**
     * 创建数据服务
     *
     * @param vparam 服务参数
     * @return 数据服务
     */
    public VTileDataService createDataService(VTileServicePublishParams vparam) {
        //获取数据源
        String dataServiceSourceId = ensureDatasourceId(vparam.getPublishDataset());
        // An empty id means the database could not be registered with the server.
        if (dataServiceSourceId == null || dataServiceSourceId.length() == 0)
            throw new RuntimeException("数据源注册失败");
        //注册数据服务
        VTileDataService dataService = registerLayer(vparam, dataServiceSourceId,
                getDataGroupId(vparam.getDataGroupName(), true)
        );
        //创建数据缓存
        if (Boolean.TRUE.equals(vparam.getCreateDataCache())) {
            String cacheDatasourceId = vparam.getCacheDatasourceId();
            if (cacheDatasourceId == null || cacheDatasourceId.length() == 0) {//未指定时用第一个mongo库
                List<VTileDatasource> vtileDatasources = getMongoDatasource();
                if (vtileDatasources.size() > 0) {
                    cacheDatasourceId = vtileDatasources.get(0).getId();
                }
            }
            List<Integer> cutLevels = new ArrayList<>();
            cutLevels.add(vparam.getCutStartLevel() == null ? 4 : vparam.getCutStartLevel());
            cutLevels.add(vparam.getCutEndLevel() == null ? 14 : vparam.getCutEndLevel());
            createDataCache(cacheDatasourceId, cutLevels, dataService.getId());
        }
        return dataService;
    }

    /**
     * 获取地图预览地址
     */
    public String getMapServerUrl() {
        // The cached value is returned without a request; an empty cache is refetched on every
        // call.
        if (mapServerUrl != null && mapServerUrl.length() > 0) {
            return mapServerUrl;
        }
        String result = doGet(String.format("%s/dictionary.do", baseUrl));
        JSONObject jsonObj = JSONObject.parseObject(result);
        if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
            throw new RuntimeException("读取服务预览地址失败!" + jsonObj.getString("message"));
        }
        // The "data" field is itself parsed as JSON. When it is absent, fastjson's parseObject("")
        // returns null and "" is returned without touching the cache.
        JSONObject obj = JSONObject.parseObject(jsonObj.getString("data") == null ? "" : jsonObj.getString("data"));
        if (obj != null) {
            // A reply without MapServerUrl caches null, so the next call asks the server again.
            mapServerUrl = obj.getString("MapServerUrl");
            return mapServerUrl;
        } else
            return "";
    }

    /**
     * 设置地图服务默认样式
     *
     * @param serviceId 地图服务标识
     * @param styleId   样式标识
     */
    public void setDefaultStyle(String serviceId, String styleId) {
        Map<String, String> params = new HashMap<>(0);
        params.put("id", serviceId);
        params.put("styleId", styleId);
        String result = doPost(String.format("%s/service/vector/setDefaultStyle.do", baseUrl), params, defaultTimeout);
        JSONObject jsonObj = JSONObject.parseObject(result);
        // Any non-OK reply throws with the server's message; nothing is retried.
        if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
            String message = jsonObj.getString("message");
            throw new RuntimeException("设置默认样式失败！" + message);
        }
    }

    private PageList<IGeoService> queryServices(String serviceNamePattern, int page, int count) {
        List<IGeoService> geoServices = new ArrayList<>();
        // pageIndex and rows pass straight through. The keyword variant URL-encodes the pattern as
        // UTF-8 so spaces or '&' do not break the query string.
        String url = String.format("%s/service/vector/list.do?pageIndex=%d&rows=%d", baseUrl, page, count);
        if (serviceNamePattern != null && serviceNamePattern.length() > 0)
            url = String.format("%s/service/vector/list.do?pageIndex=%d&rows=%d&keyWord=%s", baseUrl, page, count, URLEncoder.encode(serviceNamePattern, StandardCharsets.UTF_8));
        log.info(url);
        String result = doGet(url);
        JSONObject jsonObj = JSONObject.parseObject(result);
        if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
            // A non-OK listing throws with the server message.
            throw new RuntimeException(jsonObj.getString("message"));
        }
        JSONArray serviceJsons = jsonObj.getJSONArray("data");
        if (serviceJsons == null) {
            return new PageList<>();
        }
        int len = serviceJsons.size();
        // Every page query makes one extra request listing up to 100000 data services, giving an
        // id to table name map used to fill each service's table names.
        Map<String, String> dataServices = getAllDataServiceName();
        for (int i = 0; i < len; i++) {
            JSONObject serviceJson = serviceJsons.getJSONObject(i);
            // Records without a name become null and are skipped, so the page can hold fewer items
            // than the server returned while the reported total is unchanged.
            IGeoService geoService = toService(serviceJson);
            //包含所属数据服务的表名
            if (geoService != null) {
                fillDataServiceTableNames(geoService, dataServices);
                geoServices.add(geoService);
            }
        }
        return new PageList<>(geoServices, jsonObj.getLong("total"));
    }

    /**
     * json转为地图服务
     *
     * @param serviceObj json表示的对象
     * @return 地图服务
     */
    private IGeoService toService(JSONObject serviceObj) {
        // A missing or empty name yields null, which callers skip or treat as not found.
        if (serviceObj.getString("name") == null || serviceObj.getString("name").isEmpty()) {
            return null;
        }
        // Each VTileService keeps a reference to this server.
        VTileService service = new VTileService(this);
        service.setServiceType(ServiceType.VectorTileService);
        service.setId(serviceObj.getString("id"));
        service.setName(serviceObj.getString("name"));
        service.setAliasName(serviceObj.getString("alias"));
        //图层信息
        service.setHasLabel(serviceObj.getBoolean("haslabel"));
        service.setCutConfig(serviceObj.getString("cutConfig"));
        service.setTaskId(serviceObj.getString("taskId"));
        service.setTaskStatus(serviceObj.getString("taskStatus"));
        //地图服务使用的样式
        String styleId = serviceObj.getString("defaultstyle");
        // getMapServerUrl may issue a request the first time it is called.
        String mapUrl = String.format("%s/all/%s/getMap", getMapServerUrl(), service.getName());
        // The style id is stored only when it is non-empty and not the "_default__" marker, which
        // publishTempService also assigns.
        if (styleId != null && styleId.length() > 0 && !styleId.equals("_default__")) {
            String styleIdMapUrl = String.format("%s?styleId=%s", mapUrl, styleId);
            service.setStyleId(styleId);
        }
        service.setMapServerUrl(getMapServerUrl());
        // The id list is copied into an ArrayList; when the field is absent, setDataServiceIds is
        // not called.
        JSONArray ids = serviceObj.getJSONArray("dataServiceIds");
        if (ids != null) {
            service.setDataServiceIds(ids.toJavaObject(ArrayList.class));
        }
        return service;
    }

    private Map<String, String> getAllDataServiceName() {
        // Fetches page 0 with 100000 rows in one request.
        String url = String.format("%s/service/data/list.do?pageIndex=%d&rows=%d", baseUrl, 0, 100000);
        log.info(url);
        String result = doGet(url);
        JSONObject jsonObj = JSONObject.parseObject(result);
        // A non-OK reply is only logged; the "data" field is then read anyway, and when it is
        // missing an empty map is returned.
        if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
            log.error(jsonObj.getString("message"));
        }
        JSONArray serviceJsons = jsonObj.getJSONArray("data");
        if (serviceJsons == null) {
            return new HashMap<>(0);
        }
        int len = serviceJsons.size();
        Map<String, String> res = new HashMap<>(0);
        for (int i = 0; i < len; i++) {
            JSONObject serviceJson = serviceJsons.getJSONObject(i);
            // Duplicate ids keep the table name of the last record.
            res.put(serviceJson.getString("id"), serviceJson.getString("tableName"));
        }
        return res;
    }


    /**
     * Ids missing from the map are skipped, so the table name list can be shorter than the id
     * list. An empty list is set when there are no ids.
     */
    private void fillDataServiceTableNames(IGeoService geoService, Map<String, String> dataServices) {
        List<String> ids = ((VTileService) geoService).getDataServiceIds();
        List<String> tableNames = new ArrayList<>();
        if (ids != null && ids.size() > 0) {
            for (String id : ids) {
                if (!dataServices.containsKey(id)) {
                    continue;
                }
                tableNames.add(dataServices.get(id));
            }
        }
        ((VTileService) geoService).setDataServiceTableNames(tableNames);
    }

    /**
     * 获取金字塔列表
     *
     * @return 金字塔列表
     */
    public List<VTileGrid> getGrids() {
        Map<String, String> params = new HashMap<>(0);
        // Fetches at most 1000 grids as page 0. Grids beyond that are not returned.
        params.put("pageIndex", "0");
        params.put("rows", "1000");
        String url = String.format("%s/service/grid/list.do", baseUrl);
        log.info(url);
        String result = doPost(url, params, 10000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        if (!"ok".equalsIgnoreCase(jsonObj.getString("status"))) {
            throw new RuntimeException("获取金字塔列表失败：" + jsonObj.getString("message"));
        }
        // Each element of "data" is deserialized into VTileGrid by fastjson; a missing field gives
        // an empty list.
        JSONArray jsonArray = (JSONArray) jsonObj.get("data");
        if (jsonArray == null) return new ArrayList<>();
        return jsonArray.toJavaList(VTileGrid.class);
    }

    /**
     * 获取切片存储数据库
     *
     * @return 切片存储数据库列表
     */
    public List<VTileDatasource> getMongoDatasource() {
        // Filters the datasource listing by the type code "7".
        return queryDatasources("7");
    }

    /**
     * 获取数据库列表
     *
     * @return 数据库列表
     */
    private List<VTileDatasource> queryDatasources(String types) {
        Map<String, String> params = new HashMap<>(0);
        // "source" is sent on every call. "types" is added only when non-empty, so a null argument
        // lists datasources of every type, as ensureDatasourceId needs.
        params.put("source", "1");
        params.put("pageIndex", "0");
        params.put("rows", "1000");
        if (types != null && types.length() > 0)
            params.put("types", types);
        String result = doPost(String.format("%s/datasource/list.do", baseUrl), params, 10000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        if (!"ok".equalsIgnoreCase(jsonObj.getString("status"))) {
            throw new RuntimeException("获取切片存储数据库失败：" + jsonObj.getString("message"));
        }
        JSONArray jsonArray = (JSONArray) jsonObj.get("data");
        if (jsonArray == null) return new ArrayList<>();
        return jsonArray.toJavaList(VTileDatasource.class);
    }

    /**
     * 获取服务绑定的渲染索引
     */
    public List<VTileServiceStyle> getServiceStyles(String serviceId) {
        // Lists at most 1000 styles bound to the given service id.
        Map<String, String> params = new HashMap<>(0);
        params.put("serviceId", serviceId);
        params.put("pageIndex", "0");
        params.put("rows", "1000");
        String url = String.format("%s/style/list.do", baseUrl);
        log.info(url);
        String result = doPost(url, params, 10000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        if (!"ok".equalsIgnoreCase(jsonObj.getString("status"))) {
            throw new RuntimeException("获取渲染索引列表失败：" + jsonObj.getString("message"));
        }
        JSONArray jsonArray = (JSONArray) jsonObj.get("data");
        if (jsonArray == null) return new ArrayList<>();
        return jsonArray.toJavaList(VTileServiceStyle.class);
    }

    @Override
    public void reCreateCache(IGeoService geoService) {
        VTileService vTileService = ((VTileService) geoService);
        // With a stored cut configuration the service is re-cut and a failure throws. Without one,
        // only the image cache is deleted and a failure is logged.
        if (vTileService.getCutConfig() != null) {
            Map<String, String> params = new HashMap<>(0);
            params.put("id", vTileService.getId());
            params.put("config", vTileService.getCutConfig());
            String result = doPost(String.format("%s/service/vector/cut.do", baseUrl), params, 10000);
            JSONObject jsonObj = JSONObject.parseObject(result);
            if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
                String message = jsonObj.get("message").toString();
                throw new RuntimeException("创建缓存失败！" + message);
            }
        }else{
            Map<String, String> params = new HashMap<>(0);
            params.put("id", vTileService.getId());
            //清除缓存
            String result = doPost(String.format("%s/service/vector/deleteImageCache.do", baseUrl), params, 10000);
            JSONObject jsonObj = JSONObject.parseObject(result);
            if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
                String message = jsonObj.get("message").toString();
                log.error(geoService.getName() + "清除缓存失败！" + message);
            }
        }
    }

    @Override
    public IGeoService publishTempService(IServicePublishParams serviceParams) {
        VTileServicePublishParams vparam = (VTileServicePublishParams) serviceParams;
        PublishDataset publishDataset = vparam.getPublishDataset();
        String datasetFullName = publishDataset.getDbUrl() + "/" + publishDataset.getDatasetName();
        // The data name is the service name plus the 32-character MD5 hex of "dbUrl/datasetName".
        // For example, service "roads" on one dataset always gets the same "roads_<hex>", while
        // another dataset gets a different suffix.
        String dataServiceName = vparam.getServiceName() + "_" + md5Hex(datasetFullName);
        JSONObject params = new JSONObject();
        // The numeric database type is mapped to an enum constant whose name is sent as
        // sourceType.
        params.put("sourceType", VTileDatasourceType.getByValue(publishDataset.getDbType()).name());
        params.put("address", publishDataset.getDbUrl());
        params.put("userName", publishDataset.getDbUser());
        params.put("password", publishDataset.getDbPassword());
        params.put("tableName", publishDataset.getDatasetName());
        params.put("category", "temp");
        params.put("dataName", dataServiceName);
        // Unlike the other registrations, this one posts a raw JSON body.
        String result = doPostJson(String.format("%s/service/data/compactRegister.do", baseUrl), params.toJSONString(), 10000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        String dataServiceId = "";
        // A non-OK reply is still accepted when it carries an id under "data". Only a missing
        // "data" or a missing id throws with the server message.
        if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
            if (jsonObj.getJSONObject("data") == null) {
                String message = jsonObj.get("message").toString();
                throw new RuntimeException(message);
            } else {
                dataServiceId = jsonObj.getJSONObject("data").getString("id");
                if (dataServiceId == null) {
                    String message = jsonObj.get("message").toString();
                    throw new RuntimeException(message);
                }
            }
        } else {
            dataServiceId = jsonObj.getJSONObject("data").getString("id");
        }
        // The returned service's id is the data service id, and it is flagged as a data service
        // rather than a map service. Both name and alias use the generated name.
        VTileService geoService = new VTileService(this);
        geoService.setServiceType(ServiceType.VectorTileService);
        geoService.setId(dataServiceId);
        geoService.setName(dataServiceName);
        geoService.setAliasName(dataServiceName);
        geoService.setIsDataService(true);

        geoService.setMapServerUrl(getMapServerUrl());
        //默认渲染索引
        geoService.setStyleId("_default__");
        return geoService;
    }

    /**
     * 确保数据库在VTile中存在，返回数据库标识
     */
    private String ensureDatasourceId(PublishDataset publishDataset) {
        // Scans every registered database and matches on address and user. A missing user counts
        // as "", and the password is not compared. A null dataset user never matches, because
        // user.equals(null) is false.
        boolean checkExistUrl = false;
        String dataServiceSourceId = "";
        //查询数据库，判断当前库是否已注册
        List<VTileDatasource> vtileDatasources = queryDatasources(null);
        for (VTileDatasource datasource : vtileDatasources) {
            //验证数据库是否存在
            String content = datasource.getConnectionContent();
            JSONObject connectObj = JSONObject.parseObject(content);
            String url = connectObj.getString("address");
            String user = connectObj.getString("user") == null ? "" : connectObj.getString("user");
            if (url.equals(publishDataset.getDbUrl()) &&
                    user.equals(publishDataset.getDbUser())) {
                checkExistUrl = true;
                dataServiceSourceId = datasource.getId();
                break;
            }
        }
        if (!checkExistUrl) {
            //创建数据库
            JSONObject connectObj = new JSONObject();
            connectObj.put("address", publishDataset.getDbUrl());
            connectObj.put("user", publishDataset.getDbUser());
            connectObj.put("password", publishDataset.getDbPassword());
            Map<String, String> params = new HashMap<>(0);
            // The name is the URL with "/" and ":" removed; for example "host:5432/gis" becomes
            // "host5432gis".
            params.put("name", publishDataset.getDbUrl().replace("/", "").replace(":", ""));
            // String concatenation turns a null type into "null".
            params.put("type", publishDataset.getDbType() + "");
            params.put("description", "");
            params.put("connectionContent", connectObj.toJSONString());
            params.put("source", "1");
            String result = doPost(String.format("%s/datasource/save.do", baseUrl), params, 10000);
            JSONObject jsonObj = JSONObject.parseObject(result);
            // On a non-OK reply the id stays "", which callers check. The id is taken with
            // toString so both numeric and string ids work.
            if ("OK".equalsIgnoreCase(jsonObj.getString("status"))) {
                String data = jsonObj.getString("data") == null ? "" : jsonObj.getString("data");
                JSONObject idJson = JSONObject.parseObject(data);
                if (idJson != null) {
                    Object idValue = idJson.get("id");
                    dataServiceSourceId = idValue == null ? "" : idValue.toString();
                }
            }
        }
        return dataServiceSourceId;
    }

    /**
     * 注册数据服务
     *
     * @param vparam              发布参数
     * @param dataServiceSourceId 数据库标识
     * @param dataGroupId         数据分组标识
     * @return 数据服务
     */
    public VTileDataService registerLayer(VTileServicePublishParams vparam, String dataServiceSourceId, String dataGroupId) {
        String dataServiceName = vparam.getServiceName();
        //验证数据服务是否已存在,查询数据服务列表
        String oId = getDataServiceIdByName(dataServiceName, dataGroupId);
        int index = 0;
        // Finds a free name by appending a counter: name, then name_1, name_2 and so on until the
        // lookup returns null. A failed lookup throws, so publishing stops instead of reusing a
        // name that may already be taken.
        while (oId != null) {
            index++;
            dataServiceName = vparam.getServiceName() + "_" + index;
            oId = getDataServiceIdByName(dataServiceName, dataGroupId);
        }
        String datasetName = vparam.getPublishDataset().getDatasetName();
        // A missing data unit defaults to 1, the same default sent in "gridUnit" below.
        Integer gridUnit = vparam.getGridUnit() == null ? 1 : vparam.getGridUnit();
        String gridId = vparam.getGridId();
        // Starts at 1 and becomes 0 only when the default grid's origin shows otherwise.
        Integer compareGridUnit = 1;
        // The default grid is looked up only when the caller gave no grid. Any lookup failure is
        // logged, and gridId stays null, which is sent as "-1".
        if (gridId == null) {//未配置金字塔，用默认的
            try {
                VTileGrid defaultGrid = null;
                List<VTileGrid> grids = getGrids();
                // Picks the first grid whose isDefault is greater than zero.
                defaultGrid = grids.stream().filter(p -> p.getIsDefault() != null && p.getIsDefault().intValue() > 0).findFirst().orElse(null);
                if (defaultGrid != null) {
                    gridId = defaultGrid.getId();
                    if (defaultGrid.getXml() != null && defaultGrid.getXml().length() > 0) {
                        //解析defaultGrid
                        try {
                            Node tileOrigin = XmlUtil.findfirstNode(XmlUtil.readDocumentFromStr(defaultGrid.getXml()), "TileOrigin");
                            if (tileOrigin != null) {
                                //根据原点坐标判断坐标单位
                                Double x = XmlUtil.findfirstNodeDoubleValue(tileOrigin, "X");
                                Double y = XmlUtil.findfirstNodeDoubleValue(tileOrigin, "Y");
                                // Both truncated coordinates must differ for the unit to become 0.
                                // For example, origin (-180.0, 90.0) keeps 1, (-180.0, 0.0) also
                                // keeps 1 because X matches, and (0.0, 0.0) gives 0.
                                if (x.intValue() != -180 && y.intValue() != 90) {
                                    compareGridUnit = 0;
                                }
                            }
                        } catch (Exception exception) {
                            log.error(exception.getMessage(), exception);
                        }
                    }

                }
            } catch (Exception ex) {
                log.error(ex.getMessage(), ex);
            }
        }
        //数据单位与金字塔单位不一致的返回错误信息
        if (vparam.getGridId() == null && !compareGridUnit.equals(gridUnit)) {
            throw new RuntimeException("数据坐标单位与金字塔坐标单位不一致");
        }
        //金字塔和数据单位一致，进行发布矢量服务
        String constructStr = "{\"bufferSize\":5,\"ignoreOnePointFeature\":false,\"hasLineLabel\":true,\"hasPolygonLabel\":true,\"simplify\":0,\"lineCutBase\":400,\"filter\":\"\",\"polygonLabelCenter\":true,\"polygonLabelFollow\":false,\"polygonLabelLevel\":10}";
        JSONArray params = new JSONArray();
        JSONObject childObj = new JSONObject();
        childObj.put("name", dataServiceName);
        childObj.put("tableName", datasetName);
        childObj.put("fields", vparam.getFieldNameList());
        childObj.put("dataSourceId", dataServiceSourceId);
        childObj.put("srid", vparam.getSrid() == null ? null : String.valueOf(vparam.getSrid()));
        childObj.put("gridUnit", vparam.getGridUnit() == null ? 1 : vparam.getGridUnit());
        // A null group is sent as the number -1, while a null grid is sent as the string "-1".
        childObj.put("groupId", dataGroupId == null ? -1 : dataGroupId);
        childObj.put("gridId", gridId == null ? "-1" : gridId);
        childObj.put("geometryField", vparam.getGeometryField());
        childObj.put("info", constructStr);
        params.add(childObj);
        Map<String, String> temp = new HashMap<>(0);
        // The single-element array is serialized into the form field "datas". This registration
        // gets a 60-second timeout instead of 10 seconds.
        temp.put("datas", JSONArray.toJSONString(params));
        log.info(JSONArray.toJSONString(params));
        String result = doPost(String.format("%s/service/data/register/mult.do", baseUrl), temp, 60000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
            String message = jsonObj.get("message").toString();
            throw new RuntimeException(message);
        }
        // No id is read from this reply, so the new service is fetched by name within its group.
        // getDataServiceByName returns null on any error, which ends in the throw below.
        VTileDataService dataService = getDataServiceByName(dataServiceName, dataGroupId);
        if (dataService == null) {
            throw new RuntimeException(dataServiceName + " 数据服务获取失败");
        }
        return dataService;
    }

    /**
     * 获取数据分组标识
     *
     * @param groupName         分组名称
     * @param nonExistAutoBuild 不存在时，是自动创建分组
     * @return 分组标识
     */
    public String getDataGroupId(String groupName, boolean nonExistAutoBuild) {
        // A blank name resolves to "-1" without any request.
        if (groupName == null || groupName.isEmpty()) {
            return "-1";
        }
        String url = String.format("%s/service/data/group/list.do", baseUrl);
        String result = doPost(url, null, 10000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        if ("OK".equalsIgnoreCase(jsonObj.getString("status"))) {
            JSONArray gArr = jsonObj.getJSONArray("data");
            if (gArr != null) {
                for (int i = 0; i < gArr.size(); i++) {
                    JSONObject gObj = gArr.getJSONObject(i);
                    // Names are compared ignoring case, and the first match wins.
                    if (gObj.get("name").toString().equalsIgnoreCase(groupName)) {
                        return gObj.getString("id");
                    }
                }
            }
            // After a successful save the method calls itself with autoBuild false, so at most one
            // group is created. If the new group is still not listed, that call returns null.
            if (nonExistAutoBuild) {
                Map<String, String> params = new HashMap<>(0);
                params.put("name", groupName);
                result = doPost(String.format("%s/service/data/group/save.do", baseUrl), params, 10000);
                jsonObj = JSONObject.parseObject(result);
                if ("OK".equalsIgnoreCase(jsonObj.getString("status"))) {
                    return getDataGroupId(groupName, false);
                } else {
                    String msg = jsonObj.get("message").toString();
                    throw new RuntimeException(msg);
                }
            }
            // Not found with autoBuild false gives null, which registerLayer sends as groupId -1.
            return null;
        } else {
            String msg = jsonObj.get("message").toString();
            throw new RuntimeException(msg);
        }
    }

    /**
     * 根据名称获取数据服务的id
     *
     * @param dataServiceName 数据服务名称
     * @return 数据服务id
     */
    public String getDataServiceIdByName(String dataServiceName, String dataGroupId) {
        // Every failure, including a non-OK status, is logged and thrown; null means no match.
        try {
            Map<String, String> params = new HashMap<>(0);
            params.put("pageIndex", Integer.toString(0));
            params.put("rows", "10000");
            params.put("groupId", dataGroupId == null ? "-1" : dataGroupId);
            params.put("keyWord", dataServiceName);
            String url = String.format("%s/service/data/list.do", baseUrl);
            String result = doPost(url, params, 10000);
            JSONObject jsonObj = JSONObject.parseObject(result);
            if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
                throw new RuntimeException("查询数据服务失败！" + jsonObj.getString("message"));
            }
            // A missing "data" parses to null, so the result is no match. The keyword filter runs
            // on the server, and the exact, case-sensitive name check here keeps "roads" from
            // matching "roads_1".
            JSONArray arr = JSONArray.parseArray(jsonObj.get("data") == null ? "" : jsonObj.get("data").toString());
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String key = obj.get("id").toString();
                    if (obj.get("name").toString().equals(dataServiceName)) {
                        return key;
                    }
                }
            }
        } catch (Exception ex) {
            log.error(dataServiceName + " 数据服务获取异常", ex);
            throw new RuntimeException(dataServiceName + " 数据服务获取异常", ex);
        }
        return null;
    }

    /**
     * 根据名称获取数据服务
     *
     * @param dataServiceName 数据服务名称
     * @return 数据服务
     */
    public VTileDataService getDataServiceByName(String dataServiceName, String dataGroupId) {
        // Unlike getDataServiceIdByName, any failure here is only logged and ends in null.
        try {
            Map<String, String> params = new HashMap<>(0);
            params.put("pageIndex", Integer.toString(0));
            params.put("rows", "10000");
            params.put("groupId", dataGroupId == null ? "-1" : dataGroupId);
            params.put("keyWord", dataServiceName);
            String url = String.format("%s/service/data/list.do", baseUrl);
            String result = doPost(url, params, 10000);
            JSONObject jsonObj = JSONObject.parseObject(result);
            if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
                throw new RuntimeException("查询数据服务失败！" + jsonObj.getString("message"));
            }
            JSONArray arr = JSONArray.parseArray(jsonObj.get("data") == null ? "" : jsonObj.get("data").toString());
            if (arr != null) {
                for (int i = 0; i < arr.size(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    String key = obj.get("id").toString();
                    if (obj.get("name").toString().equals(dataServiceName)) {
                        // The whole matching record is deserialized, so the caller gets its id,
                        // name and task fields.
                        return obj.toJavaObject(VTileDataService.class);
                    }
                }
            }
        } catch (Exception ex) {
            log.error(dataServiceName + " 数据服务获取异常", ex);
        }
        return null;
    }

    /**
     * 获取数据服务详情
     *
     * @param id 数据服务id
     * @return 数据服务详情
     */
    public VTileDataService getDataServiceById(String id) {
        try {
            // A null or empty id returns null without a request. Every later failure also returns
            // null.
            if (id == null || id.length() == 0)
                return null;
            //查询数据服务详情
            Map<String, String> params = new HashMap<>(0);
            params.put("id", id);
            String url = String.format("%s/service/data/detail.do", baseUrl);
            String result = doPost(url, params, 10000);
            JSONObject jsonResult = JSONObject.parseObject(result);
            if (!"OK".equalsIgnoreCase(jsonResult.getString("status"))) {
                log.error("获取数据服务详情失败！" + jsonResult.getString("message"));
                return null;
            }
            JSONObject jsonService = jsonResult.getJSONObject("data");
            if (jsonService == null)
                return null;
            return jsonService.toJavaObject(VTileDataService.class);
        } catch (Exception exception) {
            log.error(id + "数据服务获取详情异常", exception);
        }
        return null;
    }

    /**
     * 删除数据服务
     *
     * @param dataService 数据服务
     */
    public void deleteDataService(VTileDataService dataService) {
        try {
            //先停止数据切片
            String taskStatus = dataService.getTaskStatus();
            stopCutData(dataService.getTaskId(), taskStatus);
            //删除数据服务
            Map<String, String> params = new HashMap<>(0);
            params.put("ids", dataService.getId());
            String result = doPost(String.format("%s/service/data/delete.do", baseUrl), params, 10000);
            JSONObject jsonObj = JSONObject.parseObject(result);
            // A non-OK reply and any exception are only logged, so callers such as deleteService
            // and the publishService rollback carry on.
            if (!"OK".equalsIgnoreCase(jsonObj.getString("status"))) {
                String message = jsonObj.getString("message");
                log.error("删除数据服务！" + message);
            }
        } catch (Exception exception) {
            log.error("删除数据服务失败", exception);
        }
    }

    /**
     * 创建地图服务缓存
     */
    public boolean createMapCache(String cacheDatasourceId, List<Integer> cutLevels, String dataId) {
        // Throws when no cache database is set, so callers must resolve one first.
        if (cacheDatasourceId == null || cacheDatasourceId.length() == 0) {
            throw new RuntimeException("未设置缓存数据库");
        }
        JSONObject params = new JSONObject();
        params.put("cacheDatasourceId", cacheDatasourceId);
        params.put("cutLevel", cutLevels);
        params.put("cacheTaskType", "immediate");
        // The timeline is the current time in epoch milliseconds. The pick, tileSource, styleId
        // and styleFilters values are fixed.
        params.put("timeline", (new Date()).getTime());
        params.put("pick", false);
        params.put("tileSource", 1);
        params.put("styleId", "-1");
        params.put("styleFilters", new ArrayList<>());
        Map<String, String> temp = new HashMap<String, String>(0);
        temp.put("id", dataId);
        temp.put("config", JSONObject.toJSONString(params));
        // The same cut endpoint that reCreateCache calls with a stored configuration.
        String result = doPost(String.format("%s/service/vector/cut.do", baseUrl), temp, 10000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        // Upper-casing with Locale.ROOT keeps the comparison independent of the default locale,
        // which could otherwise change how "ok" is cased.
        String status = jsonObj.get("status").toString().toUpperCase(Locale.ROOT);
        if ("OK".equals(status))
            return true;
        else {
            String message = jsonObj.get("message").toString();
            throw new RuntimeException("创建缓存失败！" + message);
        }
    }

    /**
     * 创建数据服务缓存
     */
    @Deprecated
    public boolean createDataCache(String cacheDatasourceId, List<Integer> cutLevels, String dataId) {
        // Still called by publishService and createDataService. Its configuration holds only the
        // database and the levels, and it goes to the data cut endpoint.
        if (cacheDatasourceId == null || cacheDatasourceId.length() == 0) {
            throw new RuntimeException("未设置缓存数据库");
        }
        JSONObject params = new JSONObject();
        params.put("cacheDatasourceId", cacheDatasourceId);
        params.put("cutLevel", cutLevels);
        Map<String, String> temp = new HashMap<String, String>(0);
        temp.put("id", dataId);
        temp.put("config", JSONObject.toJSONString(params));
        String result = doPost(String.format("%s/service/data/cut.do", baseUrl), temp, 10000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        String status = jsonObj.get("status").toString().toUpperCase(Locale.ROOT);
        if ("OK".equals(status))
            return true;
        else {
            String message = jsonObj.get("message").toString();
            throw new RuntimeException("创建缓存失败！" + message);
        }
    }

    /**
     * 停止切片任务
     */
    public void stopCutData(String taskId, String taskStatus) {
        try {
            // Nothing is sent when the task id is null or the status is "5". The reply is only
            // logged, and errors are caught, so callers are not interrupted.
            if (taskId != null && !"5".equals(taskStatus)) {
                Map<String, String> params = new HashMap<>();
                params.put("taskId", taskId);
                String result = doPost(String.format("%s/cut/task/stop.do", baseUrl), params, 10000);
                log.info(result);
            }
        } catch (Exception ex) {
            log.error("停止切片任务失败", ex);
        }
    }

    /**
     * 注册地图服务
     *
     * @param serviceName  地图服务名称
     * @param serviceAlias 地图服务别名
     * @param dataIds      发布数据服务的标识
     */
    public void createMapService(String serviceName, String serviceAlias, String dataIds) {
        Map<String, String> params = new HashMap<>(0);
        params.put("serviceName", serviceName);
        params.put("serviceAlias", serviceAlias);
        // publishService passes a single data service id here.
        params.put("dataIds", dataIds);
        String result = doPost(String.format("%s/service/vector/registerByDataIds.do", baseUrl), params, 10000);
        JSONObject jsonObj = JSONObject.parseObject(result);
        if ("OK".equalsIgnoreCase(jsonObj.getString("status"))) {
            return;
        } else {
            // A non-OK reply throws, which publishService catches to remove the data service it
            // just registered.
            String message = jsonObj.get("message").toString();
            throw new RuntimeException("地图服务发布失败！" + message);
        }
    }

    /**
     * 导入矢量渲染索引
     *
     * @param styleJson   渲染索引内容
     * @param belongToSrv 所属服务名称
     * @param styleName   样式名称
     * @param centerX     样式预览中心点，X坐标
     * @param centerY     样式预览中心点，Y坐标
     */
    @SneakyThrows
    public void importStyle(String styleJson, String belongToSrv, String styleName, Double centerX, Double centerY) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The style JSON is gzip-compressed as UTF-8.
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(styleJson.getBytes(StandardCharsets.UTF_8));
            // Closing before toByteArray writes the gzip trailer; without it the compressed bytes
            // would be incomplete.
            gzip.close();
            byte[] b = bos.toByteArray();
            // Signed bytes become 0 to 255, so byte -117 becomes 139.
            int[] b_int = new int[b.length];
            for (int i = 0; i < b.length; i++) {
                b_int[i] = Byte.toUnsignedInt(b[i]);
            }
            Map<String, String> params = new HashMap<String, String>(0);
            params.put("belongService", belongToSrv);
            params.put("styleName", styleName);
            // The style id and the style name are the same value.
            params.put("styleId", styleName);
            params.put("thumb", null);
            // A missing preview center defaults to X 108.0 and Y 34.0.
            if (centerX == null)
                centerX = 108.0;
            if (centerY == null)
                centerY = 34.0;
            if (centerX != null && centerY != null) {
                params.put("x", centerX.toString());
                params.put("y", centerY.toString());
            }
            // Arrays.toString with the brackets removed gives a comma-separated list; for example
            // bytes {31, -117} become "31, 139".
            params.put("styleContent", Arrays.toString(b_int).replace("[", "").replace("]", ""));
            String result = doPost(String.format("%s/style/import.do", baseUrl), params, 10000);
            JSONObject jsonObj = JSONObject.parseObject(result);
            // The first failure is logged and the upload is retried once with the same parameters.
            // A second failure throws with the server message.
            if ("OK".equals(jsonObj.get("status").toString().toUpperCase(Locale.ROOT)))
                return;
            else {
                log.error(jsonObj.get("message").toString());
                //再次尝试
                result = doPost(String.format("%s/style/import.do", baseUrl), params, 10000);
                jsonObj = JSONObject.parseObject(result);
                if ("OK".equals(jsonObj.get("status").toString().toUpperCase(Locale.ROOT)))
                    return;
                else {
                    String message = jsonObj.get("message").toString();
                    throw new RuntimeException(message);
                }
            }
        } catch (IOException e) {
            throw e;
        }
    }


    /**
     * 导入发布过程中的样式
     *
     * @param vparams         发布参数
     * @param dataServiceName 数据所属的服务名称
     * @return 是否成功
     */
    private Boolean importPublishStyle(VTileServicePublishParams vparams, String dataServiceName) {
        try {
            String styleName = null;
            JSONObject styleJson = null;
            // A supplied style has every scalar "data" value replaced with the real data service
            // name, which may carry a "_n" suffix. A parse failure is logged, leaves styleJson
            // null and falls through to the built-in style.
            if (vparams.getStyleJson() != null && vparams.getStyleJson().length() > 0) {
                try {
                    styleJson = JSONObject.parseObject(vparams.getStyleJson());
                    replaceDataName(styleJson, dataServiceName);
                } catch (Exception ex) {
                    log.error("读取样式json异常", ex);
                }
                styleName = vparams.getStyleId();
                // The style name defaults to the service name when no style id is given.
                if (styleName == null || styleName.length() == 0) {
                    styleName = vparams.getServiceName();
                }
            }
            // The built-in style is always named "ws". Feature types 0, 1 and 2 choose point, line
            // and polygon templates, and any other type throws.
            if (styleJson == null) {
                //不提供样式的，根据几何类型导入系统内置样式
                styleName = "ws";
                String geoType = "";
                switch (vparams.getFeatureType()) {
                    case 0:
                        geoType = "point-mark";
                        break;
                    case 1:
                        geoType = "line";
                        break;
                    case 2:
                        geoType = "polygon";
                        break;
                    default:
                        throw new RuntimeException("不支持的几何类型：" + vparams.getFeatureType());
                }
                styleJson = VTileServiceStyle.getRenderStyle(dataServiceName, geoType);
            }
            // The style is attached to the map service by its service name.
            importStyle(styleJson.toJSONString(), vparams.getServiceName(), styleName, vparams.getCenterX(), vparams.getCenterY());
            return true;
        } catch (Exception ex) {
            log.error(vparams.getServiceName() + "样式导入失败！", ex);
            return false;
        }
    }

    /**
     * 递归替换样式中的数据名称
     */
    private void replaceDataName(JSON styleObj, String dataServiceName) {
        // Walks depth first. Values that are JSON objects or arrays are recursed into, and only
        // non-JSON values under the key "data" are replaced. For example,
        // {"layers":[{"data":"old"}]} becomes {"layers":[{"data":"roads_1"}]}.
        if (styleObj instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) styleObj;
            Set<String> keys = jsonObject.keySet();
            for (String key : keys) {
                if (jsonObject.get(key) instanceof JSON) {
                    replaceDataName((JSON) jsonObject.get(key), dataServiceName);
                } else if (key.equals("data")) {
                    // put on an existing key replaces only the value, so the key set being
                    // iterated does not change.
                    jsonObject.put("data", dataServiceName);
                }
            }
        } else if (styleObj instanceof JSONArray) {
            JSONArray jsonArr = (JSONArray) styleObj;
            for (Object obj : jsonArr) {
                if (obj instanceof JSON) {
                    replaceDataName((JSON) obj, dataServiceName);
                }
            }
        }
    }


    /**
     * Sends form parameters with the token header every request carries.
     */
    private String doPost(String url, Map<String, String> params, int timeOutMS) {
        Map<String, String> headers = new HashMap<>();
        headers.put("atlas-token", "YOUR_ATLAS_TOKEN");
        return HttpClientUtil.doPost(url, params, headers, timeOutMS);
    }

    /**
     * Sends the string as a raw JSON body with the same token header.
     */
    private String doPostJson(String url, String jsonStr, int timeOutMS) {
        Map<String, String> headers = new HashMap<>();
        headers.put("atlas-token", "YOUR_ATLAS_TOKEN");
        return HttpClientUtil.doPostJson(url, jsonStr, headers, timeOutMS);
    }

    /**
     * Takes no query map, so parameters must already be in the URL; the timeout is fixed at 10
     * seconds.
     */
    private String doGet(String url) {
        Map<String, String> headers = new HashMap<>();
        headers.put("atlas-token", "YOUR_ATLAS_TOKEN");
        return HttpClientUtil.doGet(url, null, headers, 10000);
    }


    private String md5Hex(String content) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently across machines.
            md5.update(content.getBytes());
            byte[] digest = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Two lowercase hex digits per byte turn the 16-byte digest into 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            log.error(baseUrl, ex);
        }
        // When hashing fails a random 32-character UUID hex is returned, so the generated name
        // differs on every call.
        return UUID.randomUUID().toString().replace("-", "");
    }
}
