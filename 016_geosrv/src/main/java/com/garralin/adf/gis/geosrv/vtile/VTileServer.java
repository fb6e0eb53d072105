/*
 * Acts as a client for a remote vector tile server over HTTP. Each operation builds a URL from
 * baseUrl, sends form or JSON parameters through the private doPost, doPostJson or doGet helpers,
 * and treats a JSON reply whose "status" equals "OK" (case ignored) as success. Publishing runs in
 * order: find or register the database datasource, register the table as a data service in a
 * group, optionally start a data cache, create a map service over that data service, import a
 * style, re-read the service, and optionally start a map cache. Deleting stops the cutting task,
 * removes the map service, then removes its data services. The map server URL is read once from
 * the dictionary endpoint and kept in a field for later calls.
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
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

/**
 * After construction only mapServerUrl changes. getMapServerUrl fills it the first time it
 * succeeds, and testConnect refreshes it.
 */
public class VTileServer implements IGeoServer {
    private static final Logger LOGGER = LoggerFactory.getLogger(VTileServer.class);

    /**
     * Kept without a trailing slash, so every "%s/..." format yields exactly one slash between
     * host part and path.
     */
    private final String baseUrl;
    private final String userName;
    private final String password;
    /**
     * Null when the caller gave no headers or an empty map. Each request helper then sends its own
     * default token header instead.
     */
    private final Map<String, String> headers;
    /**
     * Once this holds a non-empty value, getMapServerUrl returns it without another request.
     */
    private String mapServerUrl;

    /**
     * Ten seconds in milliseconds, used by almost every request. registerLayer passes 60000
     * instead.
     */
    private final int timeout = 10 * 1000;//超时时间

    public VTileServer(String baseUrl, String userName, String password) {
        if (baseUrl.endsWith("/"))
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        this.baseUrl = baseUrl;
        this.userName = userName;
        this.password = password;
        this.headers = null;
    }

    /**
     * An empty headers map is stored as null, so the request helpers fall back to the default
     * token header exactly as with the three-argument constructor.
     */
    public VTileServer(String baseUrl, String userName, String password, Map<String, String> headers) {
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        this.baseUrl = baseUrl;
        this.userName = userName;
        this.password = password;
        if (headers == null || headers.isEmpty()) {
            this.headers = null;
        } else {
            this.headers = headers;
        }
    }

    @Override
    public boolean testConnect() {
        mapServerUrl = getMapServerUrl();
        return mapServerUrl != null && mapServerUrl.length() > 0;
    }

    @Override
    public String getUrl() {
        return this.baseUrl;
    }

    @Override
    public List<IGeoService> getServices() {
        return searchServices(null, 0, 10000).getList();
    }

    @Override
    public PageList<IGeoService> getServices(List<ServiceType> types, String keyWord, int pageIndex, int rows) {
        if((types == null || types.size() == 0) || types.contains(ServiceType.VectorTileService)){
            return searchServices(keyWord, pageIndex, rows);
        }
        return new PageList<>();
    }

    @Override
    public void deleteService(ServiceType type, String serviceName) {
        VTileService service = (VTileService) getService(type, serviceName);
        if (service == null)
            return;

        String serviceId = service.getId();
        String taskStatus = service.getTaskStatus();
        //停止切片任务
        stopCutData(service.getTaskId(),taskStatus);

        String deleteServiceUrl = String.format("%s/service/vector/delete.do", baseUrl);
        LOGGER.info(deleteServiceUrl, serviceId);
        // The delete endpoint takes the service id under the key "ids".
        JSONObject jobj = JSONObject.parseObject(doPost(deleteServiceUrl, Collections.singletonMap("ids", serviceId), timeout));
        if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
            throw new RuntimeException("删除服务失败!" + jobj.getString("message"));
        }
        LOGGER.info(serviceName + "服务删除成功");

        // Ids that no longer resolve to a data service are skipped. deleteDataService logs its own
        // failures, so one bad data service does not stop the rest.
        if (service.getDataServiceIds() != null) {
            for (String dataId : service.getDataServiceIds()) {
                VTileDataService dataSrv = getDataServiceById(dataId);
                if (dataSrv == null)
                    continue;
                deleteDataService(dataSrv);
            }
        }
    }

    @Override
    public IGeoService getService(ServiceType type, String serviceName) {
        Map<String, String> body = new HashMap<>(0);
        body.put("serviceName", serviceName);
        String serviceDetailUrl = String.format("%s/service/vector/detail.do", baseUrl);
        JSONObject jobj = JSONObject.parseObject(doPost(serviceDetailUrl, body, timeout));
        if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
            LOGGER.warn(serviceName + "获取服务详情失败!" + jobj.getString("message"));
            return null;
        }
        JSONObject jdata = jobj.getJSONObject("data");
        return toService(jdata);
    }

    @Override
    public IGeoService publishService(IServicePublishParams params0) {
        VTileServicePublishParams params = (VTileServicePublishParams) params0;
        String datasourceId = resolveDatasourceId(params.getPublishDataset());
        if(datasourceId==null || datasourceId.length()==0)
            throw new RuntimeException("数据源注册失败");

        // With create set to true, a named group that is missing is created. A null or empty group
        // name yields "-1".
        VTileDataService ds = registerLayer(params, datasourceId, getDataGroupId(params.getDataGroupName(), true));
        String dsName = ds.getName();
        String dsId = ds.getId();

        if(Boolean.TRUE.equals(params.getCreateDataCache())){
            String cacheDatasourceId = params.getCacheDatasourceId();
            // With no cache datasource given, the first datasource from getMongoDatasource is
            // used. If that list is empty the id stays blank, and createDataCache throws "cache
            // database not set".
            if(cacheDatasourceId==null || cacheDatasourceId.length()==0){
                //使用默认的MONGO数据源
                List<VTileDatasource> srcs = getMongoDatasource();
                if(srcs.size()>0){
                    cacheDatasourceId = srcs.get(0).getId();
                }
            }
            // Two elements, start level then end level. Both null gives [4, 14]; start 6 and end
            // null gives [6, 14].
            List<Integer> cutLevels = new ArrayList<>();
            cutLevels.add(params.getCutStartLevel()==null?4:params.getCutStartLevel());
            cutLevels.add(params.getCutEndLevel()==null?14:params.getCutEndLevel());
            createDataCache(cacheDatasourceId, cutLevels, dsId);
        }

        // Rollback covers only the data service registered above. deleteDataService also stops a
        // cutting task if ds carries a task id, and never throws.
        try{
            createMapService(params.getServiceName(), params.getServiceAliasName(), dsId);
        }catch (Exception ex){
            //失败时回滚一下数据服务
            deleteDataService(ds);
            throw new RuntimeException(ex);
        }
        // The style is attached to the map service name through belongService, so this runs only
        // after the map service exists.
        importServiceStyle(params, dsName);

        // Re-reading supplies the server-side id that createMapCache needs. Null here means the
        // map service cannot be found under its name.
        IGeoService svr = getService(ServiceType.VectorTileService, params.getServiceName());
        if(svr==null)
            throw new RuntimeException(params.getServiceName()+"服务发布失败！");
        LOGGER.info(params.getServiceName() + "服务发布成功");
        if(Boolean.TRUE.equals(params.getCreateMapCache())){
            String cacheDatasourceId = params.getCacheDatasourceId();
            if(cacheDatasourceId==null || cacheDatasourceId.length()==0){
                //使用默认的MONGO数据源
                List<VTileDatasource> srcs = getMongoDatasource();
                if(srcs.size()>0){
                    cacheDatasourceId = srcs.get(0).getId();
                }
            }
            List<Integer> cutLevels = new ArrayList<>();
            cutLevels.add(params.getCutStartLevel()==null?4:params.getCutStartLevel());
            cutLevels.add(params.getCutEndLevel()==null?14:params.getCutEndLevel());
            // The map cache is keyed by the map service id, while the data cache above is keyed by
            // the data service id.
            createMapCache(cacheDatasourceId, cutLevels, svr.getId());
        }
        return svr;
    }

    /**
     * Performs the same datasource, registration and optional data cache steps as publishService,
     * but creates no map service and imports no style.
     */
    public VTileDataService createDataService(VTileServicePublishParams params) {
        String datasourceId = resolveDatasourceId(params.getPublishDataset());
        if(datasourceId==null || datasourceId.length()==0)
            throw new RuntimeException("数据源注册失败");

        VTileDataService ds = registerLayer(params, datasourceId, getDataGroupId(params.getDataGroupName(), true));
        if(Boolean.TRUE.equals(params.getCreateDataCache())){
            String cacheDatasourceId = params.getCacheDatasourceId();
            if(cacheDatasourceId==null || cacheDatasourceId.length()==0){
                //使用默认的MONGO数据源
                List<VTileDatasource> srcs = getMongoDatasource();
                if(srcs.size()>0){
                    cacheDatasourceId = srcs.get(0).getId();
                }
            }
            List<Integer> cutLevels = new ArrayList<>();
            cutLevels.add(params.getCutStartLevel()==null?4:params.getCutStartLevel());
            cutLevels.add(params.getCutEndLevel()==null?14:params.getCutEndLevel());
            createDataCache(cacheDatasourceId, cutLevels, ds.getId());
        }
        return ds;
    }

    /**
     * Serves the cached value when it is non-empty. Otherwise it reads dictionary.do, whose "data"
     * field is itself a JSON string that must be parsed a second time.
     */
    public String getMapServerUrl() {
        if (mapServerUrl != null && mapServerUrl.length() > 0)
            return mapServerUrl;

        String dict = String.format("%s/dictionary.do", baseUrl);
        JSONObject jobj = JSONObject.parseObject(doGet(dict));
        if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
            throw new RuntimeException("读取服务预览地址失败!" + jobj.getString("message"));
        }
        // A missing "data" field is replaced by an empty string. When that parse yields null the
        // method returns "" without caching, so the next call asks the server again.
        jobj = JSONObject.parseObject(jobj.getString("data") == null ? "" : jobj.getString("data"));
        if (jobj != null) {

            // If the key is absent the field becomes null, which also forces a fresh request next
            // time.
            mapServerUrl = jobj.getString("MapServerUrl");
            return mapServerUrl;
        }

        return "";
    }

    /**
     * Throws with the server message unless the status is OK, so callers never need to check a
     * return value.
     */
    public void setDefaultStyle(String serviceId, String styleId) {
        Map<String, String> params = new HashMap<>(0);
        params.put("id", serviceId);
        params.put("styleId", styleId);
        JSONObject jobj = JSONObject.parseObject(
                doPost(String.format("%s/service/vector/setDefaultStyle.do", baseUrl), params, timeout));

        if ("OK".equalsIgnoreCase(jobj.getString("status"))) {
            return;
        }
        String msg = jobj.getString("message");
        throw new RuntimeException("设置默认样式失败！" + msg);
    }

    /**
     * pageIndex and rows go straight into the query string, and other callers use 0 for the first
     * page. The keyword is URL-encoded as UTF-8 and added only when non-empty.
     */
    private PageList<IGeoService> searchServices(String keyWord, int pageIndex, int pageSize) {

        List<IGeoService> services = new ArrayList<>();
        String serviceUrl = String.format("%s/service/vector/list.do?pageIndex=%d&rows=%d", baseUrl, pageIndex, pageSize);
        if (keyWord != null && keyWord.length() > 0) {
            serviceUrl = String.format("%s/service/vector/list.do?pageIndex=%d&rows=%d&keyWord=%s", baseUrl, pageIndex, pageSize, URLEncoder.encode(keyWord, StandardCharsets.UTF_8));
        }
        LOGGER.info(serviceUrl);
        JSONObject jobj = JSONObject.parseObject(
            doGet(serviceUrl));
        if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
            throw new RuntimeException(jobj.getString("message"));
        }

        JSONArray jary = jobj.getJSONArray("data");
        if (jary == null) {
            return new PageList<>();
        }

        int arLen = jary.size();
        // The full id-to-table map is fetched once per search rather than once per service. Each
        // search therefore costs one extra request whatever the page size.
        Map<String,String> allDsTableNames = getAllDataServiceTableName();
        for (int i = 0; i < arLen; i++) {
            JSONObject item = jary.getJSONObject(i);
            IGeoService svc0 = toService(item);

            // Entries without a name are skipped. The returned list can then be shorter than the
            // page, while total still comes from the server's count.
            if (svc0 == null)
                continue;
            //看看是否有数据服务表名
            bindDataServiceTableNames(svc0,allDsTableNames);
            services.add(svc0);

        }
        // The total is taken as reported and may be null if the reply lacks it.
        Long total = jobj.getLong("total");
        return new PageList<>(services, total);
    }

    /**
     * Returns null for a null or empty name. Every other field is copied from the JSON as-is, so
     * missing fields become null.
     */
    private IGeoService toService(JSONObject jobj) {
        if (jobj.getString("name") == null || jobj.getString("name").isEmpty())
            return null;

        VTileService svc = new VTileService(this);
        svc.setServiceType(ServiceType.VectorTileService);
        svc.setId(jobj.getString("id"));
        svc.setName(jobj.getString("name"));
        svc.setAliasName(jobj.getString("alias"));
        svc.setHasLabel(jobj.getBoolean("haslabel"));
        svc.setCutConfig(jobj.getString("cutConfig"));
        svc.setTaskId(jobj.getString("taskId"));
        svc.setTaskStatus(jobj.getString("taskStatus"));
        svc.setInfo(jobj.getString("info"));
        //预览地址
        String styleId = jobj.getString("defaultstyle");
        String previewUrl = String.format("%s/all/%s/getMap", getMapServerUrl(), svc.getName());
        // A style id is recorded only when it is non-empty and differs from "_default__".
        // Otherwise the service keeps a null style id.
        if (styleId != null && styleId.length() > 0 && !styleId.equals("_default__")) {
            previewUrl = String.format("%s?styleId=%s", previewUrl, styleId);
            svc.setStyleId(styleId);
        }
        // getMapServerUrl is called for every service, but after the first success it answers from
        // the cached field.
        svc.setMapServerUrl(getMapServerUrl());

        JSONArray databoundSrcIds = jobj.getJSONArray("dataServiceIds");
        if (databoundSrcIds != null) {
            // Converts the JSON array of ids into a plain list that bindDataServiceTableNames
            // reads later.
            List<String> dsSrcIds = databoundSrcIds.toJavaObject(ArrayList.class);
            svc.setDataServiceIds(dsSrcIds);
        }
        return svc;
    }


    /**
     * Fetches up to 100000 data services in one page. A non-OK status is only logged, and reading
     * continues with whatever "data" holds. Duplicate ids keep the last table name seen.
     */
    public Map<String,String> getAllDataServiceTableName() {
        String serviceUrl = String.format("%s/service/data/list.do?pageIndex=%d&rows=%d", baseUrl, 0, 100000);
        LOGGER.info(serviceUrl);
        JSONObject jobj = JSONObject.parseObject(
                doGet(serviceUrl));
        if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
            LOGGER.error(jobj.getString("message"));
        }

        JSONArray jary = jobj.getJSONArray("data");
        if (jary == null) {
            return new HashMap<>(0);
        }

        int arLen = jary.size();
        Map<String,String> allDsTableNames = new HashMap<>(0);
        for (int i = 0; i < arLen; i++) {
            JSONObject item = jary.getJSONObject(i);
            allDsTableNames.put(item.getString("id"),item.getString("tableName"));
        }
        return allDsTableNames;
    }

    /**
     * svc0 must be a VTileService. Table names follow the order of the service's data ids, and ids
     * missing from the map are skipped. An empty list is set when there are no ids, so the result
     * is never null.
     */
    private void bindDataServiceTableNames(IGeoService svc0,Map<String,String> allDsTableNames) {
        List<String> dsIds = ((VTileService)svc0).getDataServiceIds();
        List<String> tableNames = new ArrayList<>();
        if (dsIds != null && dsIds.size() > 0) {
            for (String dsId : dsIds) {
                if(!allDsTableNames.containsKey(dsId))
                    continue;
                tableNames.add(allDsTableNames.get(dsId));
            }
        }
        ((VTileService) svc0).setDataServiceTableNames(tableNames);
    }

    /**
     * Reads up to 1000 grids in one page and throws on a non-OK status. A missing data array gives
     * an empty list.
     */
    public List<VTileGrid> getGrids() {
        Map<String, String> params = new HashMap<>(0);
        params.put("pageIndex", "0");
        params.put("rows", "1000");

        String gridListUrl = String.format("%s/service/grid/list.do", baseUrl);
        LOGGER.info(gridListUrl);
        JSONObject jobj = JSONObject.parseObject(doPost(gridListUrl, params, timeout));
        if (!"ok".equalsIgnoreCase(jobj.getString("status")))
            throw new RuntimeException("获取金字塔列表失败：" + jobj.getString("message"));
        JSONArray jgrids = (JSONArray) jobj.get("data");
        if (jgrids == null)
            return new ArrayList<>();
        return jgrids.toJavaList(VTileGrid.class);
    }

    /**
     * Filters the datasource list with the types value "7". The publish methods take the first
     * result as the default cache store.
     */
    public List<VTileDatasource> getMongoDatasource() {
        return listDatasources("7");
    }

    /**
     * Always filters with source "1" and reads up to 1000 entries. A null or empty types value
     * leaves the filter out, which lists every type; resolveDatasourceId relies on this. A non-OK
     * status throws.
     */
    private List<VTileDatasource> listDatasources(String types) {
        Map<String, String> params = new HashMap<>(0);
        params.put("source", "1");
        params.put("pageIndex", "0");
        params.put("rows", "1000");
        if (types != null && types.length() > 0)
            params.put("types", types);


        String datasourceUrl = String.format("%s/datasource/list.do", baseUrl);
        JSONObject jobj = JSONObject.parseObject(doPost(datasourceUrl, params, timeout));
        if (!"ok".equalsIgnoreCase(jobj.getString("status")))
            throw new RuntimeException("获取切片存储数据库失败：" + jobj.getString("message"));
        JSONArray jsrcs = (JSONArray) jobj.get("data");
        if (jsrcs == null)
            return new ArrayList<>();
        return jsrcs.toJavaList(VTileDatasource.class);
    }

    /**
     * Lists up to 1000 styles of one service and throws on a non-OK status.
     */
    public List<VTileServiceStyle> getServiceStyles(String serviceId) {
        Map<String, String> params = new HashMap<>(0);
        params.put("serviceId", serviceId);
        params.put("pageIndex", "0");
        params.put("rows", "1000");

        String styleListUrl = String.format("%s/style/list.do", baseUrl);
        LOGGER.info(styleListUrl);
        JSONObject jobj = JSONObject.parseObject(doPost(styleListUrl, params, timeout));
        if (!"ok".equalsIgnoreCase(jobj.getString("status")))
            throw new RuntimeException("获取渲染索引列表失败：" + jobj.getString("message"));
        JSONArray jstyles = (JSONArray) jobj.get("data");
        if (jstyles == null)
            return new ArrayList<>();
        return jstyles.toJavaList(VTileServiceStyle.class);
    }



    @Override
    public void reCreateCache(IGeoService svr0) {
        VTileService svr = (VTileService) svr0;
        try {
            //重新保存一下数据服务
            VTileDataService dataSrv = getDataServiceById(svr.getDataServiceIds().get(0));
            Map<String, String> params = new HashMap<>(0);
            params.put("id", dataSrv.getId());
            params.put("name", dataSrv.getName());
            params.put("groupId", dataSrv.getGroupId());

            params.put("editConfig", "false");
            // Fields are comma-joined, so ["name","code"] becomes "name,code". The same string is
            // sent under both fieldsStr and fields.
            String attrStr = String.join(",", dataSrv.getFields());
            params.put("fieldsStr", attrStr);
            params.put("fields", attrStr);
            String geoField = dataSrv.getGeometryField();
            params.put("geomField", geoField);

            params.put("config", dataSrv.getInfo());

            String dsUrl = String.format("%s/service/data/update.do", baseUrl);
            JSONObject jobj = JSONObject.parseObject(doPost(dsUrl, params, timeout));
            String status = jobj.getString("status");
            LOGGER.info("重新保存{}的数据服务结果：{}", svr0.getName(),status);
        } catch (Exception ex) {
            LOGGER.error(svr0.getName() + "保存数据服务失败！", ex);
        }
        if (svr.getCutConfig() != null) {
            Map<String, String> params = new HashMap<>(0);
            params.put("id", svr.getId());
            params.put("config", svr.getCutConfig());

            String cutUrl = String.format("%s/service/vector/cut.do", baseUrl);
            JSONObject jobj = JSONObject.parseObject(doPost(cutUrl, params, timeout));
            if ("OK".equalsIgnoreCase(jobj.getString("status"))) {
                return;
            }
            String msg = jobj.get("message").toString();
            throw new RuntimeException("创建缓存失败！" + msg);
        } else {
            Map<String, String> params = new HashMap<>(0);
            params.put("id", svr.getId());

            String delUrl = String.format("%s/service/vector/deleteImageCache.do", baseUrl);
            JSONObject jobj = JSONObject.parseObject(doPost(delUrl, params, timeout));
            if ("OK".equalsIgnoreCase(jobj.getString("status"))) {
                return;
            }
            String msg = jobj.get("message").toString();
            LOGGER.error(svr0.getName() + "清除缓存失败！" + msg);
        }
    }

    /**
     * 快速注册临时服务
     */
    @Override
    public IGeoService publishTempService(IServicePublishParams params0){
        // The new name is the service name, "_", then the 32-character MD5 hex of dbUrl + "/" +
        // datasetName. The same dataset and service name therefore produce the same name on every
        // call. The body is sent as JSON to compactRegister.do with category "temp".
        VTileServicePublishParams params = (VTileServicePublishParams) params0;
        PublishDataset dataSet = params.getPublishDataset();
        String datasetFullName = dataSet.getDbUrl() + "/" + dataSet.getDatasetName();
        String newServiceName = params.getServiceName() + "_" + md5(datasetFullName);

        JSONObject body = new JSONObject();
        body.put("sourceType",VTileDatasourceType.getByValue(dataSet.getDbType()).name());
        body.put("address", dataSet.getDbUrl());
        body.put("userName", dataSet.getDbUser());
        body.put("password", dataSet.getDbPassword());
        body.put("tableName", dataSet.getDatasetName());
        body.put("category", "temp");
        body.put("dataName",newServiceName);
        body.put("gridId",params.getGridId());
        body.put("gridUnitId",params.getGridUnit());
        String dsUrl = String.format("%s/service/data/compactRegister.do", baseUrl);
        JSONObject jobj = JSONObject.parseObject(doPostJson(dsUrl, body.toJSONString(),timeout));
        String dataId = null;
        // A non-OK status is still accepted when the reply carries data.id. Only when both the
        // data object and its id are missing is the server message thrown.
        if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
            if(jobj.getJSONObject("data")==null){
                String msg = jobj.get("message").toString();
                throw new RuntimeException(msg);
            }else{
                dataId = jobj.getJSONObject("data").getString("id");
                if(dataId==null){
                    String msg = jobj.get("message").toString();
                    throw new RuntimeException(msg);
                }
            }
        }else{
            dataId = jobj.getJSONObject("data").getString("id");
        }

        // Built locally from the registration result instead of being re-read. Its id is the data
        // service id, it is marked as a data service, and it uses the default style id.
        VTileService svr = new VTileService(this);
        svr.setServiceType(ServiceType.VectorTileService);
        svr.setId(dataId);
        svr.setName(newServiceName);
        svr.setAliasName(newServiceName);
        svr.setIsDataService(true);
        svr.setMapServerUrl(getMapServerUrl());
        svr.setStyleId("_default__");

        return svr;
    }

    /**
     * 创建切片更新任务
     */
    public boolean createUpdateTileTask(String serviceName,String updateWKT,Date time){
        // Returns true only when the server answers ok. Every failure, including a missing
        // service, is logged and gives false, because the catch below swallows it. The temporary
        // XML file is removed in finally whatever happens.
        File tempFile = null;
        try {
            //1. 获取服务id
            IGeoService service = getService(ServiceType.VectorTileService,serviceName);
            if(service==null){
                throw new RuntimeException(serviceName +"服务不存在");
            }
            // The layer id defaults to the service name. When info is present, the first key of
            // its dataSetMap is used instead. Info without a dataSetMap raises an exception here,
            // which ends in false.
            String xml_layerid = serviceName;
            String info = ((VTileService)service).getInfo();
            if(info!=null && !info.isEmpty()){
                JSONObject jobj = JSON.parseObject(info);
                JSONObject dataSetMap = jobj.getJSONObject("dataSetMap");
                Set<String> set = dataSetMap.keySet();
                xml_layerid = set.stream().findFirst().get();
            }
            // Builds a document with one layer holding one WKT, which the server receives as the
            // multipart part named "xml".
            String xml_content = String.format("<Service>\n" +
                    "<Layers>\n" +
                    "<Layer Id=\"%s\">\n" +
                    "<WKTS>\n" +
                    "<WKT>%s</WKT>\n" +
                    "</WKTS>\n" +
                    "</Layer>\n" +
                    "</Layers>\n" +
                    "</Service>",xml_layerid,updateWKT);
            // 将字符串转换为临时文件
            tempFile = File.createTempFile("vtile-update-", ".xml");
            // Written as UTF-8, so non-ASCII layer ids or WKT text reach the server intact.
            Files.write(tempFile.toPath(), xml_content.getBytes("UTF-8"));

            Map<String, String> body = new HashMap<>(0);
            body.put("id", service.getId());
            // The time is sent as epoch milliseconds. A null time throws here and the method
            // returns false.
            body.put("time", String.valueOf(time.getTime()));
            body.put("type", "1");
            // This request builds its own header map, so headers given to the constructor are not
            // sent with it.
            Map<String, String> customHeaders = new HashMap<String, String>();
            customHeaders.put("atlas-token", "ATLAS_TOKEN_PLACEHOLDER");
            String updateUrl = String.format("%s/update/service/saveTask.do", baseUrl);
            String updateResult =  HttpClientUtil.doPostMultiPart(updateUrl, body, "xml",tempFile, customHeaders, timeout);
            LOGGER.info(serviceName+" 创建更新任务结果："+updateResult);
            JSONObject jobj = JSONObject.parseObject(updateResult);

            if ("ok".equalsIgnoreCase(jobj.getString("status"))) {
                return true;
            }else{
                LOGGER.error(serviceName+" 创建更新任务失败："+jobj.getString("message"));
                return false;
            }
        }catch (Exception ex){
            LOGGER.error(serviceName+" 创建更新任务失败",ex);
            return false;
        } finally {
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }


    //region 其它接口
    private String resolveDatasourceId(PublishDataset dataset) {
        // Scans every registered datasource and reuses the first one whose address and user
        // exactly match the dataset; the password is not compared. With no match it saves a new
        // datasource. If that save fails, it returns "", which both publish paths reject.
        boolean hasRegister = false;
        String ds_id = "";
        List<VTileDatasource> datasources = listDatasources(null);
        for (VTileDatasource datasource : datasources) {
            JSONObject confObj = JSONObject.parseObject(datasource.getConnectionContent());
            String url = confObj.getString("address");
            // A stored connection without a user is compared as the empty string.
            String dbUser = confObj.getString("user") == null ? "" : confObj.getString("user");
            if (url.equals(dataset.getDbUrl()) && dbUser.equals(dataset.getDbUser())) {
                //已注册过的数据源只注册一次
                ds_id = datasource.getId();
                hasRegister = true;
                break;
            }
        }
        if (!hasRegister) {
            JSONObject connectObj = new JSONObject();
            connectObj.put("address", dataset.getDbUrl());
            connectObj.put("user", dataset.getDbUser());
            connectObj.put("password", dataset.getDbPassword());
            Map<String, String> params = new HashMap<>(0);
            // The name is the URL with every "/" and ":" removed, so "localhost:5432/gis" becomes
            // "localhost5432gis".
            params.put("name", dataset.getDbUrl().replace("/", "").replace(":", ""));
            params.put("type", dataset.getDbType() + "");
            params.put("description", "");
            params.put("connectionContent", connectObj.toJSONString());
            params.put("source", "1");

            String dsUrl = String.format("%s/datasource/save.do", baseUrl);
            JSONObject jobj1 = JSONObject.parseObject(doPost(dsUrl, params, timeout));
            if ("OK".equalsIgnoreCase(jobj1.getString("status"))) {
                // The "data" field is parsed again from its string form. A null data field leaves
                // ds_id as "".
                JSONObject dobj = JSONObject.parseObject(jobj1.getString("data") == null ? "" : jobj1.getString("data"));
                if (dobj != null) {
                    ds_id = dobj.get("id") == null ? "" : dobj.get("id").toString();
                }
            }
        }
        //返回注册源的ID
        return ds_id;
    }

    /**
     * Returns the data service as the server stores it after registration, looked up again by its
     * final name.
     */
    public VTileDataService registerLayer(VTileServicePublishParams params, String dataSourceId, String groupId) {
        String dataName = params.getServiceName();
        //检查一下注册的数据服务名称是否重复，重复则添加后缀
        String dsId = getDataServiceIdByName(dataName, groupId);
        int index = 0;
        while (dsId != null) {
            index++;
            dataName = params.getServiceName() + "_" + index;
            dsId = getDataServiceIdByName(dataName, groupId);
        }

        String tableName = params.getPublishDataset().getDatasetName();
        // Defaults: grid unit 1, and without a grid id the server's default grid, else "-1". A null
        // group id is sent as the number -1.
        Integer gridUnit = params.getGridUnit() == null ? 1 : params.getGridUnit();
        String gridId = params.getGridId();
        if(gridId==null || gridId.length()==0){
            gridId = "-1";
            //未配置金字塔，用服务器的默认金字塔，并检查数据坐标单位与金字塔坐标单位是否一致
            VTileGrid defaultGrid = null;
            try {
                // A failure listing grids is only logged. gridId then stays "-1" and no unit check
                // takes place.
                defaultGrid = getGrids().stream().filter(p -> p.getIsDefault() != null && p.getIsDefault().intValue() > 0).findFirst().orElse(null);
            } catch (Exception ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
            if (defaultGrid != null) {
                gridId = defaultGrid.getId();
                // If reading the grid's unit fails, the default grid is assumed to be 1. A default
                // grid of unit 0 with no unit in the params, which defaults to 1, therefore throws
                // the mismatch error.
                Integer compareGridUnit = 1;
                try {
                    compareGridUnit = gridUnit(defaultGrid);
                } catch (Exception exception) {
                    LOGGER.error(exception.getMessage(), exception);
                }
                if (!compareGridUnit.equals(gridUnit)) {
                    throw new RuntimeException("数据坐标单位与金字塔坐标单位不一致");
                }
            }
        }

        JSONObject jobj = new JSONObject();
        jobj.put("name", dataName);
        jobj.put("tableName", tableName);
        jobj.put("fields", params.getFieldNameList());
        jobj.put("dataSourceId", dataSourceId);
        // The SRID is sent as a string, or as null when the params have none.
        jobj.put("srid", params.getSrid() == null ? null : String.valueOf(params.getSrid()));
        // A real group id is sent as a string, while a missing one becomes the number -1.
        jobj.put("groupId", groupId == null ? -1 : groupId);
        jobj.put("gridId", gridId == null ? "-1" : gridId);
        jobj.put("gridUnit", gridUnit);
        jobj.put("geometryField", params.getGeometryField());
        // Fixed cutting options are sent with every registration, whatever the params say.
        jobj.put("info", "{\"bufferSize\":5,\"ignoreOnePointFeature\":false,\"hasLineLabel\":true,\"hasPolygonLabel\":true,\"simplify\":0,\"lineCutBase\":400,\"filter\":\"\",\"polygonLabelCenter\":true,\"polygonLabelFollow\":false,\"polygonLabelLevel\":10}");

        JSONArray ary = new JSONArray();
        ary.add(jobj);

        Map<String, String> params1 = new HashMap<>(0);
        params1.put("datas", JSONArray.toJSONString(ary));
        LOGGER.info(JSONArray.toJSONString(ary));

        String dsUrl = String.format("%s/service/data/register/mult.do", baseUrl);
        // Registration gets 60 seconds instead of the usual ten.
        JSONObject jobj1 = JSONObject.parseObject(doPost(dsUrl, params1, 60000));
        if ("OK".equalsIgnoreCase(jobj1.getString("status"))) {
            //查询刚注册的数据服务
            VTileDataService dataSrv = getDataServiceByName(dataName, groupId);
            if (dataSrv == null) {
                throw new RuntimeException(dataName + " 数据服务获取失败");
            }
            return dataSrv;
        }
        String msg = jobj1.get("message").toString();
        throw new RuntimeException(msg);
    }

    /**
     * The grid unit of a grid: 1 (degrees) unless its tile origin is away from (-180, 90) on both
     * axes, then 0 (projected). Only the integer parts are compared.
     */
    public static Integer gridUnit(VTileGrid grid) throws Exception {
        // x and y are truncated toward zero, so -180.9 counts as -180. An origin of (500000, 0)
        // gives 0. (500000, 90) gives 1 because y matches, as does (-180, 0) because x matches.
        // Missing XML or no TileOrigin node also gives 1.
        if (grid.getXml() != null && grid.getXml().length() > 0) {
            Node tileOrigin = XmlUtil.findfirstNode(XmlUtil.readDocumentFromStr(grid.getXml()), "TileOrigin");
            if (tileOrigin != null) {
                Double x = XmlUtil.findfirstNodeDoubleValue(tileOrigin, "X");
                Double y = XmlUtil.findfirstNodeDoubleValue(tileOrigin, "Y");
                if (x.intValue() != -180 && y.intValue() != 90) {
                    return 0;
                }
            }
        }
        return 1;
    }

    /**
     * A null or empty name gives "-1" with no request. Names are matched case-insensitively. A
     * failed list or failed save throws. Null is returned when the group is missing and creation
     * is off, or when a freshly created group still cannot be found.
     */
    public String getDataGroupId(String groupName, boolean isCreateWhenNotExist) {
        if (groupName == null || groupName.isEmpty())
            return "-1";
        String dsGroupUrl = String.format("%s/service/data/group/list.do", baseUrl);
        JSONObject jobj1 = JSONObject.parseObject(doPost(dsGroupUrl, null, timeout));
        if ("OK".equalsIgnoreCase(jobj1.getString("status"))) {
            JSONArray ary = jobj1.getJSONArray("data");
            if (ary != null) {
                int aryLen = ary.size();
                for (int i = 0; i < aryLen; i++) {
                    JSONObject aryItem = ary.getJSONObject(i);
                    if (aryItem.get("name").toString().equalsIgnoreCase(groupName)) {
                        return aryItem.getString("id");
                    }
                }
            }
            if (isCreateWhenNotExist) {
                //找不到就创建一个
                Map<String, String> params = new HashMap<>(0);
                params.put("name", groupName);
                JSONObject jobj2 = JSONObject.parseObject(doPost(String.format("%s/service/data/group/save.do", baseUrl), params, timeout));
                if ("OK".equalsIgnoreCase(jobj2.getString("status"))) {
                    // The second lookup passes false, so a group that never appears cannot trigger
                    // an endless create loop.
                    return getDataGroupId(groupName, false);
                }
                String msg = jobj2.get("message").toString();
                throw new RuntimeException(msg);
            }

        } else {
            String msg = jobj1.get("message").toString();
            throw new RuntimeException(msg);
        }

        return null;
    }

    /**
     * Server results for the keyword are filtered again by exact, case-sensitive name. Any error
     * is logged and thrown; null means no match.
     */
    public String getDataServiceIdByName(String dataName, String groupId) {
        // A missing group id is sent as "-1", and up to 10000 matches are read. The non-OK
        // exception thrown inside the try is caught, logged and wrapped again by the catch below.
        try {
            Map<String, String> params = new HashMap<>(0);
            params.put("pageIndex", Integer.toString(0));
            params.put("rows", "10000");
            params.put("groupId", groupId == null ? "-1" : groupId);
            params.put("keyWord", dataName);
            JSONObject jobj = JSONObject.parseObject(doPost(String.format("%s/service/data/list.do", baseUrl), params, timeout));

            if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
                throw new RuntimeException("查询数据服务失败！" + jobj.getString("message"));
            }
            // "data" is parsed from its string form. When it is absent, the parse of an empty
            // string gives null and the loop is skipped.
            JSONArray ary = JSONArray.parseArray(jobj.get("data") == null ? "" : jobj.get("data").toString());
            if (ary != null) {
                int aryLen = ary.size();
                for (int i = 0; i < aryLen; i++) {
                    JSONObject iobj = ary.getJSONObject(i);
                    String dsrcId = iobj.get("id").toString();
                    if (iobj.get("name").toString().equals(dataName)) {
                        return dsrcId;
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error(dataName + " 数据服务获取异常", ex);
            throw new RuntimeException(dataName + " 数据服务获取异常", ex);
        }

        return null;
    }

    /**
     * Sends the same query as getDataServiceIdByName but maps the exact-name match to a
     * VTileDataService. Errors are logged and give null, so a caller cannot tell a failure from a
     * missing name.
     */
    public VTileDataService getDataServiceByName(String dataName, String groupId) {
        try {
            Map<String, String> params = new HashMap<>(0);
            params.put("pageIndex", Integer.toString(0));
            params.put("rows", "10000");
            params.put("groupId", groupId == null ? "-1" : groupId);
            params.put("keyWord", dataName);
            JSONObject jobj = JSONObject.parseObject(doPost(String.format("%s/service/data/list.do", baseUrl), params, timeout));

            if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
                throw new RuntimeException("查询数据服务失败！" + jobj.getString("message"));
            }
            JSONArray ary = JSONArray.parseArray(jobj.get("data") == null ? "" : jobj.get("data").toString());
            if (ary != null) {
                int aryLen = ary.size();
                for (int i = 0; i < aryLen; i++) {
                    JSONObject iobj = ary.getJSONObject(i);
                    String dsrcId = iobj.get("id").toString();
                    if (iobj.get("name").toString().equals(dataName)) {
                        return iobj.toJavaObject(VTileDataService.class);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error(dataName + " 数据服务获取异常", ex);
        }

        return null;
    }

    /**
     * A null or empty id returns null without a request. A non-OK status, missing data or any
     * exception also gives null.
     */
    public VTileDataService getDataServiceById(String id) {
        try {
            if (id == null || id.length() == 0)
                return null;
            Map<String, String> params = new HashMap<>(0);
            params.put("id", id);

            JSONObject jobj = JSONObject.parseObject(doPost(String.format("%s/service/data/detail.do", baseUrl), params, timeout));
            if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
                LOGGER.error("获取数据服务详情失败！" + jobj.getString("message"));
                return null;
            }
            JSONObject dobj = jobj.getJSONObject("data");
            if (dobj == null)
                return null;
            return dobj.toJavaObject(VTileDataService.class);
        } catch (Exception ex) {
            LOGGER.error(id + "数据服务获取详情异常", ex);
        }

        return null;
    }

    /**
     * Stops the cutting task before the delete request. Neither step can throw to the caller.
     */
    public void deleteDataService(VTileDataService dataSrv) {
        try {
            String taskStatus = dataSrv.getTaskStatus();
            //停止切片任务
            stopCutData(dataSrv.getTaskId(), taskStatus);
            deleteDataService(dataSrv.getId());
        } catch (Exception ex) {
            LOGGER.error("删除数据服务失败", ex);
        }
    }

    /**
     * Sends the id under "ids". A non-OK status is logged and exceptions are caught, so this never
     * throws.
     */
    public void deleteDataService(String dsId) {
        try {
            Map<String, String> params = new HashMap<>(0);
            params.put("ids", dsId);
            JSONObject jobj = JSONObject.parseObject(doPost(String.format("%s/service/data/delete.do", baseUrl), params, timeout));
            if (!"OK".equalsIgnoreCase(jobj.getString("status"))) {
                String msg = jobj.getString("message");
                LOGGER.error("删除数据服务！" + msg);
            }
        } catch (Exception ex) {
            LOGGER.error("删除数据服务失败", ex);
        }
    }

    /**
     * Starts an immediate cut of the map service, stamped with the current time in milliseconds.
     * The two-element level list serializes as, for example, [4,14]. A blank datasource id or a
     * non-OK status throws.
     */
    public boolean createMapCache(String cacheDatasourceId, List<Integer> cutLevel, String dataId) {
        if (cacheDatasourceId == null || cacheDatasourceId.length() == 0)
            throw new RuntimeException("未设置缓存数据库");
        JSONObject cache_obj = new JSONObject();
        cache_obj.put("cacheDatasourceId", cacheDatasourceId);
        cache_obj.put("cutLevel", cutLevel);
        cache_obj.put("cacheTaskType", "immediate");
        cache_obj.put("timeline", new Date().getTime());
        cache_obj.put("pick", false);
        cache_obj.put("tileSource", 1);
        cache_obj.put("styleId","-1");
        cache_obj.put("styleFilters",new ArrayList<>());
        Map<String, String> params = new HashMap<>(0);
        params.put("id", dataId);
        params.put("config", JSONObject.toJSONString(cache_obj));

        JSONObject jobj = JSONObject.parseObject(doPost(String.format("%s/service/vector/cut.do", baseUrl), params, timeout));
        // The status is upper-cased with Locale.ROOT before comparing, which keeps "ok" matching
        // under locales with unusual casing rules.
        if ("OK".equals(jobj.get("status").toString().toUpperCase(Locale.ROOT))) {
            return true;
        } else {
            String msg = jobj.get("message").toString();
            throw new RuntimeException("创建缓存失败！" + msg);
        }
    }

    @Deprecated
    public boolean createDataCache(String cacheDatasourceId, List<Integer> cutLevel, String dataId) {
        if (cacheDatasourceId == null || cacheDatasourceId.length() == 0)
            throw new RuntimeException("未设置缓存数据库");
        JSONObject cache_obj = new JSONObject();
        cache_obj.put("cacheDatasourceId", cacheDatasourceId);
        cache_obj.put("cutLevel", cutLevel);

        Map<String, String> params = new HashMap<>(0);
        params.put("id", dataId);
        params.put("config", JSONObject.toJSONString(cache_obj));

        JSONObject jobj = JSONObject.parseObject(doPost(String.format("%s/service/data/cut.do", baseUrl), params, timeout));
        if ("OK".equals(jobj.get("status").toString().toUpperCase(Locale.ROOT))) {
            return true;
        } else {
            String msg = jobj.get("message").toString();
            throw new RuntimeException("创建缓存失败！" + msg);
        }
    }

    /**
     * Sends no request when there is no task id or when the status is "5". The stop result is
     * logged but not checked, and any exception is logged, never thrown.
     */
    public void stopCutData(String taskId,String taskStatus){
        try {
            //若切片任务不为空，停止执行中的切片任务
            if(taskId != null && !"5".equals(taskStatus)) {
                Map<String, String> params = new HashMap<>(0);
                params.put("taskId", taskId);
                String stopResult = doPost(String.format("%s/cut/task/stop.do", baseUrl), params, timeout);
                LOGGER.info(stopResult);
            }
        }catch (Exception ex){
            LOGGER.error("停止切片任务失败",ex);
        }
    }


    /**
     * publishService passes a single data service id as dataIds. A non-OK status throws with the
     * server message.
     */
    public void createMapService(String serviceName, String serviceAlias,String dataIds) {
        Map<String, String> params = new HashMap<>(0);
        params.put("serviceName", serviceName);
        params.put("serviceAlias", serviceAlias);
        params.put("dataIds", dataIds);
        JSONObject jobj = JSONObject.parseObject(doPost(String.format("%s/service/vector/registerByDataIds.do", baseUrl), params, timeout));

        if ("OK".equalsIgnoreCase(jobj.getString("status"))) {
            return;
        }
        String msg = jobj.get("message").toString();
        throw new RuntimeException("地图服务发布失败！" + msg);
    }

    @SneakyThrows
    public void importStyle(String jsonstyle, String service, String styleId, Double centerX, Double centerY) {
        try {
            ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteOutputStream);
            gzipOutputStream.write(jsonstyle.getBytes(StandardCharsets.UTF_8));
            // Closing the gzip stream writes its trailer. Reading the bytes before this would give
            // incomplete gzip data.
            gzipOutputStream.close();
            byte[] bytes = byteOutputStream.toByteArray();
            int[] ints = new int[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                // Bytes are widened as unsigned, so byte -117 becomes 139 rather than a negative
                // number.
                ints[i] = Byte.toUnsignedInt(bytes[i]);
            }

            Map<String, String> params = new HashMap<>(0);
            params.put("belongService", service);
            // The same id is sent as both the style name and the style id.
            params.put("styleName", styleId);
            params.put("styleId", styleId);
            params.put("thumb", null);
            if(centerX==null)
                centerX = 108d;
            if(centerY==null)
                centerY = 34d;
            if (centerX != null && centerY != null) {
                params.put("x", centerX.toString());
                params.put("y", centerY.toString());
            }
            // Arrays.toString gives "[31, 139, 8]". Removing the brackets leaves "31, 139, 8",
            // spaces included.
            params.put("styleContent", Arrays.toString(ints).replace("[", "").replace("]", ""));

            JSONObject jobj = JSONObject.parseObject(doPost(String.format("%s/style/import.do", baseUrl), params, timeout));
            if ("OK".equals(jobj.get("status").toString().toUpperCase(Locale.ROOT))) {
                return;
            } else {
                String msg = jobj.get("message").toString();
                LOGGER.error(msg);
                // The retry sends the exact same parameters a second time.
                jobj = JSONObject.parseObject(doPost(String.format("%s/style/import.do", baseUrl), params, timeout));
                if ("OK".equals(jobj.get("status").toString().toUpperCase(Locale.ROOT))) {
                    return;
                } else {
                    msg = jobj.get("message").toString();
                }
                throw new RuntimeException(msg);
            }
        } catch (IOException ex) {
            throw ex;
        }
    }

    /**
     * Uses the given style JSON when it parses, with every "data" value pointing at the new data
     * service, and takes its id from the params or else the service name. If no style JSON was
     * given or it failed to parse, the id becomes "ws" and a default style is built from the
     * feature type. Every error is logged and yields false.
     */
    private Boolean importServiceStyle(VTileServicePublishParams params, String dsName) {

        try {
            JSONObject obj = null;
            String styleId = null;
            if (params.getStyleJson() != null && params.getStyleJson().length() > 0) {
                try {
                    obj = JSONObject.parseObject(params.getStyleJson());
                    replaceDataPlaceholder(obj, dsName);
                } catch (Exception ex) {
                    LOGGER.error("读取样式json异常", ex);
                }

                styleId = params.getStyleId();
                if (styleId == null || styleId.length() == 0) {
                    styleId = params.getServiceName();
                }
            }
            if (obj == null) {
                //默认渲染样式
                styleId = "ws";
                String styleName = "";

                String symType = "";

                // Feature type 0 maps to point-mark, 1 to line, and 2 to polygon. Any other value
                // throws, which the outer catch turns into false.
                switch (params.getFeatureType()) {
                    case 0:
                        symType = "point-mark";
                        break;
                    case 1:
                        symType = "line";
                        break;
                    case 2:
                        symType = "polygon";
                        break;
                    default:
                        throw new RuntimeException("不支持的几何类型：" + params.getFeatureType());

                }
                obj = VTileServiceStyle.getRenderStyle(dsName, symType);
            }
            importStyle(obj.toJSONString(), params.getServiceName(), styleId, params.getCenterX(), params.getCenterY());
            return true;
        } catch (Exception e) {
            LOGGER.error(params.getServiceName() + "样式导入失败！", e);
            return false;
        }
    }

    /**
     * Walks nested objects and arrays and sets each non-JSON value stored under key "data" to
     * dsName. {"layers":[{"data":"x"}]} becomes {"layers":[{"data":"roads"}]}. A "data" key
     * holding an object or array is searched instead of replaced. Replacing the value of an
     * existing key leaves the key set unchanged during iteration.
     */
    private void replaceDataPlaceholder(JSON jsonNode, String dsName) {
        if (jsonNode instanceof JSONObject) {
            JSONObject object = (JSONObject) jsonNode;
            Set<String> keys = object.keySet();
            for (String key : keys) {
                //如果还有下级节点 递归
                if (object.get(key) instanceof JSON) {
                    replaceDataPlaceholder((JSON) object.get(key), dsName);
                } else {
                    //目标字段名称 改成数据服务名称
                    if("data".equals(key))
                        object.put("data",dsName);
                }
            }
        } else if (jsonNode instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) jsonNode;
            for (Object obj : jsonArray) {
                if (obj instanceof JSON) {//如果是json对象
                    replaceDataPlaceholder((JSON) obj, dsName);
                }
            }
        }
    }

    /**
     * Headers from the constructor are passed on as that same map. Otherwise each call builds a
     * fresh map holding only the default token header.
     */
    private String doPost(String url, Map<String, String> params, int timeout) {
        Map<String, String> headers1;
        if (this.headers != null) {
            headers1 = this.headers;
        } else {
            headers1 = new HashMap<>();
            headers1.put("atlas-token", "ATLAS_TOKEN_PLACEHOLDER");
        }
        return HttpClientUtil.doPost(url, params, headers1, timeout);
    }

    /**
     * Uses the same header rule as doPost but sends the body as raw JSON text.
     */
    private String doPostJson(String url, String body, int timeout) {
        Map<String, String> headers1;
        if (this.headers != null) {
            headers1 = this.headers;
        } else {
            headers1 = new HashMap<>();
            headers1.put("atlas-token", "ATLAS_TOKEN_PLACEHOLDER");
        }
        return HttpClientUtil.doPostJson(url, body, headers1, timeout);
    }

    /**
     * Uses the same header rule, sends no parameters and always uses the ten-second timeout.
     */
    private String doGet(String url) {
        Map<String, String> headers1;
        if (this.headers != null) {
            headers1 = this.headers;
        } else {
            headers1 = new HashMap<>();
            headers1.put("atlas-token", "ATLAS_TOKEN_PLACEHOLDER");
        }
        return HttpClientUtil.doGet(url, null, headers1, timeout);
    }

    /**
     * Produces 32 lowercase hex characters, two per byte; byte -1 formats as "ff". getBytes uses
     * the platform default charset, so non-ASCII input can hash differently between machines. If
     * hashing throws, a dash-free random UUID is returned, and the temporary service name is then
     * no longer stable between calls.
     */
    private String md5(String text) {
        try {
            // 创建MessageDigest对象
            MessageDigest md = MessageDigest.getInstance("MD5");
            // 更新MessageDigest对象的信息
            md.update(text.getBytes());
            // 得到字节数组形式的哈希值
            byte[] bytes = md.digest();
            // 将字节数组转换成十六进制字符串
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        }catch (Exception ex){
            LOGGER.error(this.baseUrl,ex);
            return UUID.randomUUID().toString().replace("-","");
        }
    }
    //endregion
}
