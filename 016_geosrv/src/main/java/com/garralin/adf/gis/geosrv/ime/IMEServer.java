/*
 * Client for an IME map server's REST admin API that lists, fetches, publishes, deletes and
 * refreshes map services. Requests are built from baseUrl and sent with the optional headers,
 * mostly through the doGet and doPost helpers. Each JSON reply is accepted only when its "status"
 * equals "OK" in any letter case. Listed or fetched entries become IMEService objects through
 * toService, which drops entries it cannot type or address. Publishing first registers or reuses a
 * datasource through registerDatasource, then posts the publish request, then reads the new
 * service back by name with getService.
 */
package com.garralin.adf.gis.geosrv.ime;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.publish.IServicePublishParams;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * IME地图服务器
 *
 */
@Slf4j
public class IMEServer implements IGeoServer {

    /**
     * Kept without a trailing slash so every String.format("%s/rest/...") call yields a single
     * slash; toService also uses it to rewrite service URLs.
     */
    private final String baseUrl;
    private final String userName;
    private final String password;
    /**
     * 请求的header
     */
    private final Map<String, String> headers;

    /**
     * Milliseconds; the publish and temporary DTile calls pass 30000 instead.
     */
    private final int defaultTimeout = 10000;

    /**
     * Only one trailing slash is removed: "B/" becomes "B", but "B//" becomes "B/". Requests made
     * by this instance carry no extra headers.
     */
    public IMEServer(final String url, final String userName, final String password) {
        String tempUrl = url;
        if (tempUrl.endsWith("/")) {
            tempUrl = tempUrl.substring(0, tempUrl.length() - 1);
        }
        this.userName = userName;
        this.password = password;
        this.headers = null;
        this.baseUrl = tempUrl;

    }

    /**
     * An empty header map is stored as null, so the helpers treat it like no headers; a non-empty
     * map is kept as the same object, so later changes by the caller show up in requests.
     */
    public IMEServer(final String url, final String userName, final String password, final Map<String, String> headers) {
        String tempUrl = url;
        if (tempUrl.endsWith("/")) {
            tempUrl = tempUrl.substring(0, tempUrl.length() - 1);
        }
        this.userName = userName;
        this.password = password;
        if (headers != null && !headers.isEmpty()) {
            this.headers = headers;
        } else {
            this.headers = null;
        }
        this.baseUrl = tempUrl;
    }

    @Override
    public boolean testConnect() {
        // Only reachability of the version endpoint is checked, with no query parameters.
        var url = String.format("%s/rest/admin/version", baseUrl);
        return HttpClientUtil.testGet(url, null, headers);
    }

    @Override
    public String getUrl() {
        return this.baseUrl;
    }

    @Override
    public List<IGeoService> getServices() {
        // type=all asks the server for every service; failures surface as RuntimeException from
        // queryServices.
        var params = new HashMap<String, String>(0);
        params.put("type", "all");
        return queryServices(params);
    }

    @Override
    public PageList<IGeoService> getServices(final List<ServiceType> serviceTypes, final String keyword, final int pageIndex, final int rows) {
        List<IGeoService> resList = new ArrayList<>();
        if (serviceTypes == null || serviceTypes.size() == 0) {
            resList = getServices();
        } else {
            for (var item : serviceTypes) {
                var queryParam = new HashMap<String, String>(0);
                String value = toServiceTypeName(item);
                if (value.length() > 0) {
                    queryParam.put("type", value);
                    resList.addAll(queryServices(queryParam));
                }
            }
        }
        if (keyword != null && keyword.length() > 0) {
            resList = resList.stream().filter(item -> item.getName().contains(keyword)).collect(Collectors.toList());
        }
        return new PageList<>(resList, pageIndex, rows);
    }

    @Override
    public void deleteService(final ServiceType type, final String serviceName) {
        var userParams = new HashMap<String, String>(0);
        userParams.put("name", serviceName);
        //先停止
        this.doPost(String.format("%s/rest/admin/stop", baseUrl), userParams);
        //后删除
        String result = this.doPost(String.format("%s/rest/admin/delete", baseUrl), userParams);
        var jsonResult = JSONObject.parseObject(result);
        if (!"OK".equalsIgnoreCase(jsonResult.getString("status"))) {
            throw new RuntimeException("删除服务失败!" + jsonResult.getString("message"));
        }
    }

    @Override
    public IGeoService getService(final ServiceType type, final String serviceName) {
        var queryParams = new HashMap<String, String>(0);
        queryParams.put("name", serviceName);

        var queryResult = doGet(String.format("%s/rest/admin/detail", baseUrl), queryParams);
        var jsonResult = JSONObject.parseObject(queryResult);

        if (!"OK".equalsIgnoreCase(jsonResult.getString("status"))) {
            log.error(serviceName + "获取服务详情失败!" + jsonResult.getString("message"));
            return null;

        }
        return toService(JSONObject.parseObject(jsonResult.get("result") == null ? "" : jsonResult.get("result").toString()));
    }

    @Override
    public IGeoService publishService(final IServicePublishParams publishParams) {
        JSONObject jsonResult;
        var imePublishParams = (IMEServicePublishParams) publishParams;
        String result;
        switch (imePublishParams.getServiceType()) {
            case DTileService:
                result = publishDTile(imePublishParams, "5");
                break;
            case RasterTileService:
                result = publishTile(imePublishParams, "Tile", "1");
                break;
            case TerrainService:
                result = publishTile(imePublishParams, "Terrain", "3");
                break;
            case Annotation3dService:
                result = publishTile(imePublishParams, "Annotation", "3");
                break;
            case Tiles3dService:
                result = publishTile(imePublishParams, "3dtiles", "3");
                break;
            default:
                throw new RuntimeException("不支持的服务发布类型：" + imePublishParams.getServiceType());
        }

        // On success the service is read back by name, so the returned object carries the
        // server-side id, URL and capabilities rather than the request values.
        jsonResult = JSONObject.parseObject(result);
        if ("ok".equalsIgnoreCase(jsonResult.getString("status"))) {
            var successResult = jsonResult.getJSONObject("result");
            var service = getService(imePublishParams.getServiceType(), imePublishParams.getServiceName());
            if (service == null) {
                throw new RuntimeException(imePublishParams.getServiceName() + "服务发布失败！");
            }
            return service;
        } else {
            // The server message is used when present, otherwise a generic failure text.
            throw new RuntimeException(jsonResult.getString("message") == null ? "服务发布失败！" : jsonResult.getString("message"));
        }
    }

    /**
     * 重构服务缓存
     *
     * @param service 服务
     */
    @Override
    public void reCreateCache(final IGeoService service) {
        // Only DTile services are reloaded; other types are left untouched. A failed reload is
        // logged, not thrown.
        if (service.getServiceType() == ServiceType.DTileService) {
            //清除服务缓存
            var response = JSONObject.parseObject(this.doPost(String.format("%s/rest/%s/dtile/reload", baseUrl, service.getName()), null));
            if (!"OK".equalsIgnoreCase(response.getString("status"))) {
                var message = response.get("message").toString();
                log.error(service.getName() + "清除缓存失败！" + message);
            }
        }
    }

    @Override
    @SneakyThrows
    public IGeoService publishTempService(final IServicePublishParams params) {
        IMEServicePublishParams imePublishParams = (IMEServicePublishParams) params;
        var dataset = imePublishParams.getPublishDataset();
        switch (imePublishParams.getServiceType()) {
            case RasterTileService:
                if (IMEDatasourceType.getByValue(dataset.getDbType()) == IMEDatasourceType.arcgisTiles) {
                    var service = new IMEService(this);
                    service.setId(null);
                    service.setName(imePublishParams.getServiceName());
                    service.setAliasName(imePublishParams.getServiceAliasName());
                    service.setServiceType(ServiceType.RasterTileService);
                    // On a Unix-like system, dbUrl "/data/tiles" and dataset "layer" give
                    // "/data/tiles/layer", which is encoded to "%2Fdata%2Ftiles%2Flayer" in the
                    // wmts query string.
                    String connParam = dataset.getDbUrl() + File.separator + dataset.getDatasetName();
                    String serviceUrl = baseUrl + "/rest/wmts?connParam=" + URLEncoder.encode(connParam, "utf-8");
                    service.setServiceUrl(serviceUrl);
                    service.setServiceCapabilities(new HashMap<>(0));
                    service.getServiceCapabilities().put("wmts", serviceUrl);
                    return service;
                } else {
                    throw new RuntimeException("不支持的数据源类型：" + dataset.getDbType());
                }
            default:
                throw new RuntimeException("不支持的服务发布类型：" + imePublishParams.getServiceType());

        }
    }

    /**
     * Asks the server to build a temporary DTile service from a raster file path and spatial
     * reference code, allowing 30 seconds. A non-OK reply throws with the server message.
     */
    public IGeoService publishTempDTileService(final String rasterFilePath, final Integer srid) {
        var queryParams = new HashMap<String, String>(0);
        queryParams.put("path", rasterFilePath);
        queryParams.put("srid", String.valueOf(srid));

        var queryResult = doPost(String.format("%s/rest/admin/dtile/temp", baseUrl), queryParams, 30000);
        var jsonResult = JSONObject.parseObject(queryResult);

        if (!"OK".equalsIgnoreCase(jsonResult.getString("status"))) {
            var message = jsonResult.get("message").toString();
            throw new RuntimeException("临时服务创建失败！" + message);
        }
        // toService may return null here if the reply has an unknown type or no usable URL.
        return toService(jsonResult.getJSONObject("result"));
    }

    /**
     * 发布Dtile服务
     *
     * @param imePublishParams IME服务发布参数
     * @param dataCate         数据源类别
     * @return
     */
    private String publishDTile(final IMEServicePublishParams imePublishParams, final String dataCate) {
        var datasourceId = registerDatasource(imePublishParams, dataCate);
        var datasetName = imePublishParams.getPublishDataset().getDatasetName();
        // 去掉 public. 前缀
        if (datasetName.startsWith("public.")) {
            datasetName = datasetName.substring("public.".length());
        }
        // 发布服务
        var params = new HashMap<String, String>(0);
        params.put("type", "DTile");
        params.put("name", imePublishParams.getServiceName());
        params.put("alias", imePublishParams.getServiceAliasName());
        params.put("datasourceID", datasourceId);
        params.put("dataset", datasetName);
        params.put("pyramidKey", imePublishParams.getPyramidKey());
        return doPost(String.format("%s/rest/admin/publish", baseUrl), params, 30000);

    }

    /**
     * 发布瓦片服务
     *
     * @param imePublishParams IME服务发布参数
     * @param type             服务类型
     * @param dataCate         数据源类别
     * @return
     */
    private String publishTile(final IMEServicePublishParams imePublishParams, final String type, final String dataCate) {
        //注册数据源
        var datasourceId = registerDatasource(imePublishParams, dataCate);
        //发布服务
        var params = new HashMap<String, String>(0);
        params.put("type", type);
        params.put("name", imePublishParams.getServiceName());
        params.put("alias", imePublishParams.getServiceAliasName());
        params.put("datasource", datasourceId);
        params.put("datasetName", imePublishParams.getPublishDataset().getDatasetName());
        return doPost(String.format("%s/rest/admin/publishTile", baseUrl), params, 30000);

    }

    /**
     * Every failure, including transport errors, JSON errors and non-OK status, is rethrown as a
     * RuntimeException with a fixed prefix. A null message is replaced by a generic access-failure
     * text.
     */
    private List<IGeoService> queryServices(final Map<String, String> param) {
        List<IGeoService> result = new ArrayList<>();
        try {
            //查询服务列表
            var queryResult = doGet(String.format("%s/rest/admin/list", baseUrl), param);
            var queryResultJson = JSONObject.parseObject(queryResult);

            //检查是否有错误信息
            if (!"OK".equalsIgnoreCase(queryResultJson.getString("status"))) {
                throw new RuntimeException(queryResultJson.getString("message"));
            }
            var jsonResult = JSONArray.parseArray(queryResultJson.get("results") == null ? "" : queryResultJson.get("results").toString());
            // If no array is parsed from "results", an empty list is returned.
            if (jsonResult == null) {
                return result;
            }
            int resNum = jsonResult.size();
            for (int i = 0; i < resNum; i++) {
                var queryJson = jsonResult.getJSONObject(i);
                var service = toService(queryJson);
                // Entries that toService rejects are skipped rather than failing the whole list.
                if (service == null) {
                    continue;
                }
                result.add(service);
            }

            //排序返回
            result.sort(Comparator.comparingInt(item -> item.getServiceType().getValue()));
            return result;
        } catch (Exception ex) {
            var message = ex.getMessage();
            if (message == null) {
                message = "IME服务器访问失败";
            }
            throw new RuntimeException("获取服务列表失败：" + message, ex);
        }
    }

    /**
     * Returns null when the type name is unknown or no service URL can be found. The capability
     * key is the lowercased type name, except that "Tile" uses "wmts": "DTile" gives "dtile" and
     * "3dtiles" stays "3dtiles".
     */
    private IMEService toService(final JSONObject queryJson) {
        String serviceTypeName = queryJson.getString("serviceType");
        var serviceType = toServiceType(serviceTypeName);
        if (serviceType == ServiceType.Unknown) {
            return null;
        }

        var service = new IMEService(this);

        service.setName(queryJson.getString("name"));
        service.setId(queryJson.getString("id"));
        service.setAliasName(queryJson.getString("alias"));
        service.setServiceType(serviceType);

        String capName = serviceTypeName.toLowerCase(Locale.ROOT);
        if ("Tile".equals(serviceTypeName)) {
            capName = "wmts";
        }
        String serviceUrl = null;

        var capacities = queryJson.getJSONObject("capacities");
        // Without capacities, the URL is built as root + name + "/" + lowercased type: root "R/",
        // name "s1" and type DTile give "R/s1/dtile". It is stored under capName, so a Tile
        // service's "R/s1/tile" is keyed "wmts". A missing root leaves a null URL, and the entry
        // is rejected below.
        if (capacities == null) {
            log.error(queryJson.getString("name") + " 服务capacities为空");
            //没有capacities时, 由root自行拼接地址
            String root = queryJson.getString("root");
            if (root != null && !root.isEmpty()) {
                serviceUrl = root + service.getName() + "/" + serviceTypeName.toLowerCase();
            }
            var capMap = new HashMap<String, String>(0);
            capMap.put(capName, serviceUrl);
            service.setServiceCapabilities(capMap);
        } else {
            //取相应的类型
            serviceUrl = capacities.getString(capName);
            var capMap = new HashMap<String, String>(0);
            for (String key : capacities.keySet()) {
                capMap.put(key, capacities.getString(key));
                if (serviceUrl == null) {
                    serviceUrl = capacities.getString(key);
                }
            }
            service.setServiceCapabilities(capMap);
        }
        if (serviceUrl == null) {
            log.error(queryJson.getString("name") + " 未获取到服务地址");
            return null;
        }

        // URLs reported with another host prefix are re-rooted on baseUrl from their first
        // "/rest": with baseUrl "B", "X/rest/s1/dtile" becomes "B/rest/s1/dtile". A URL with no
        // "/rest", or one starting with it, is kept as is.
        if (serviceUrl != null && !serviceUrl.startsWith(this.baseUrl)) {
            int pos = serviceUrl.indexOf("/rest");
            if (pos > 0) {
                serviceUrl = this.baseUrl + serviceUrl.substring(pos);
            }
        }
        service.setServiceUrl(serviceUrl);
        return service;
    }

    /**
     * 服务类型名称转为服务类型
     *
     * @param serviceTypeName
     * @return
     */
    private static ServiceType toServiceType(final String serviceTypeName) {
        // Covers the same seven names as toServiceTypeName in reverse; any other name gives
        // Unknown, which toService drops.
        switch (serviceTypeName) {
            case "Tile":
                return ServiceType.RasterTileService;
            case "POI":
                return ServiceType.POIService;
            case "Terrain":
                return ServiceType.TerrainService;
            case "DTile":
                return ServiceType.DTileService;
            case "Annotation":
                return ServiceType.Annotation3dService;
            case "3dtiles":
                return ServiceType.Tiles3dService;
            case "Aggregation":
                return ServiceType.Aggregation;
            default:
                return ServiceType.Unknown;

        }
    }

    /**
     * 转换服务类型名称
     *
     * @param serviceTypeEnum 服务类型枚举
     * @return String 为空表示不支持的服务类型
     */
    private static String toServiceTypeName(final ServiceType serviceTypeEnum) {
        // "" marks a type the server list call cannot filter on, and the paged getServices skips
        // it.
        switch (serviceTypeEnum) {
            case DTileService:
                return "DTile";
            case RasterTileService:
                return "Tile";
            case TerrainService:
                return "Terrain";
            case Annotation3dService:
                return "Annotation";
            case Tiles3dService:
                return "3dtiles";
            case POIService:
                return "POI";
            case Aggregation:
                return "Aggregation";
            default:
                return "";
        }
    }

    /**
     * 注册数据源
     *
     * @param imePublishParams
     * @param dataCate         数据源类别
     * @return
     */
    public String registerDatasource(final IMEServicePublishParams imePublishParams, final String dataCate) {

        String dataSourceName;
        var dataSet = imePublishParams.getPublishDataset();

        if (dataSet.getDbUrl().startsWith("/") || dataSet.getDbUrl().startsWith("\\")) {
            var dir = new File(dataSet.getDbUrl());
            dataSourceName = dir.getName();
        } else {
            dataSourceName = dataSet.getDbUrl().replace("/", "").replace(":", "_");
        }

        // 先查询数据源, 判断此数据源是否已存在
        JSONArray datasourceList = queryDatasources(dataCate);
        JSONObject existDatasource = null;
        if (datasourceList != null) {
            for (int i = 0; i < datasourceList.size(); i++) {
                JSONObject ds = datasourceList.getJSONObject(i);
                // Both comparisons are exact and case-sensitive, so the same database with a
                // differently written URL is registered again.
                if (dataSet.getDbUrl().equals(ds.getString("connParams")) && dataSet.getDbType().equals(ds.getString("type"))) {
                    // 返回数据源ID
                    existDatasource = ds;
                    break;
                }
            }
        }

        // Before registering, a name clash gets a millisecond timestamp suffix such as
        // "db_1700000000000". Only the first clash is handled, and the suffixed name is not
        // rechecked.
        if (existDatasource == null) {
            // 先检查下有没有同名数据源,如果有,加个时间戳
            if (datasourceList != null) {
                for (int i = 0; i < datasourceList.size(); i++) {
                    if (datasourceList.getJSONObject(i).getString("name").equals(dataSourceName)) {
                        Date date = new Date();
                        dataSourceName = dataSourceName + "_" + date.getTime();
                        break;
                    }
                }
            }

            // 注册数据源
            var params = new HashMap<String, String>(0);
            params.put("cate", dataCate);
            params.put("name", dataSourceName);

            // Connection string, user and password are sent as plain form parameters.
            params.put("connParams", dataSet.getDbUrl());
            params.put("user", dataSet.getDbUser());
            params.put("pwd", dataSet.getDbPassword());

            params.put("type", dataSet.getDbType());

            var result = doPost(String.format("%s/rest/admin/datasource/publish", baseUrl), params);

            //检查是否有错误信息
            var resultJson = JSONObject.parseObject(result);
            if (!"ok".equalsIgnoreCase(resultJson.getString("status"))) {
                throw new RuntimeException(result);
            }

            // 注册后, 再查询一次,返回新增数据源的ID
            datasourceList = queryDatasources(dataCate);
            for (int i = 0; i < datasourceList.size(); i++) {
                JSONObject ds = datasourceList.getJSONObject(i);
                if (ds.getString("name").equals(dataSourceName)) {
                    // 返回数据源ID
                    existDatasource = ds;
                    break;
                }
            }
        }

        // Also reached when registration succeeded but no entry with the chosen name was listed
        // afterwards.
        if (existDatasource == null) {
            throw new RuntimeException("数据源注册失败！");
        }

        return existDatasource.getString("id");
    }

    /**
     * 查询数据源
     *
     * @param cate 数据源类别
     * @return
     */
    private JSONArray queryDatasources(final String cate) {
        // The category goes into the URL itself, so no parameter map is passed. A non-OK reply
        // throws with the raw response body.
        var result = doGet(String.format("%s/rest/admin/datasource/list?cate=%s", baseUrl, cate), null);

        //检查是否有错误信息
        var resultJson = JSONObject.parseObject(result);
        if (!"ok".equalsIgnoreCase(resultJson.getString("status"))) {
            throw new RuntimeException(result);
        }

        return JSONArray.parseArray(resultJson.get("results") == null ? "" : resultJson.get("results").toString());
    }

    /**
     * post请求
     *
     * @param url
     * @param param
     * @return
     */
    private String doPost(final String url, final Map<String, String> param) {
        // Uses defaultTimeout; the overload below lets the slower publish calls pass their own
        // limit.
        return HttpClientUtil.doPost(url, param, headers, defaultTimeout);
    }

    private String doPost(final String url, final Map<String, String> param, final int msTimeout) {
        return HttpClientUtil.doPost(url, param, headers, msTimeout);
    }

    /**
     * All GET requests use the default timeout.
     */
    private String doGet(final String url, final Map<String, String> param) {
        return HttpClientUtil.doGet(url, param, headers, defaultTimeout);
    }

}
