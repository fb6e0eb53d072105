/*
 * Talks to an analysis-service REST server to list, look up, publish and delete services, building
 * every URL from baseUrl. Listing and lookup go through queryServices, which calls
 * findByTypeAndKey and turns each result into an AnalyseService; ServiceType is mapped to the
 * server's "query"/"yzfx" strings by typeToString and back by parseServiceType. Publishing first
 * resolves a datasource key, either reusing a registered database whose ip:port/dbName equals the
 * dataset's dbUrl or registering a new one, then saves the service and reads it back by name.
 * Deleting finds the service's id, sets its status to 0, then deletes it. Each reply counts as
 * good only when its Message is "success", ignoring case.
 */
package com.garralin.adf.gis.geosrv.analyse;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.publish.IServicePublishParams;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import com.garralin.adf.gis.geosrv.util.HttpClientUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Keeps only connection settings, so each method is a separate set of HTTP round trips with no
 * cached state between calls.
 */
@Slf4j
public class AnalyseServer implements IGeoServer {

    private final String baseUrl;
    private final String userName;
    private final String password;

    @Override
    public boolean testConnect() {
        // Connected means a GET on baseUrl + "/rest/ping" passes HttpClientUtil.testGet.
        return HttpClientUtil.testGet(String.format("%s/rest/ping", baseUrl));
    }

    @Override
    public String getUrl() {
        return baseUrl;
    }

    @Override
    public List<IGeoService> getServices() {
        Map<String,String> map = new HashMap<>();
        // With no key, both supported types are asked for, so this lists every query and yzfx
        // service.
        map.put("types", "yzfx,query");
        return queryServices(map);
    }

    @Override
    public PageList<IGeoService> getServices(List<ServiceType> serviceType, String serviceKey, int pageIndex, int pageSize) {
        try {
            Map<String,String> params = new HashMap<>();
            // A null or empty type list falls back to both types; otherwise, for example,
            // [AnalyseQuery, AnalyseYZFX] is sent as "query,yzfx".
            if(serviceType == null || serviceType.size() == 0) {
                params.put("types", "yzfx,query");
            }
            else {
                String typeStr = serviceType.stream().map(s -> typeToString(s)).collect(Collectors.joining(","));
                params.put("types", typeStr);
            }
            // The key is only sent when non-empty, so an empty string does not filter.
            if(serviceKey != null && serviceKey.length() > 0)
                params.put("key", serviceKey);
            List<IGeoService> lst = queryServices(params);

            // No page values go to the server, so the full match list is fetched and PageList gets
            // pageIndex and pageSize with it.
            return new PageList(lst, pageIndex, pageSize);
        }
        catch (Exception ex) {
            // When the exception has no message, a fixed text is used instead.
            String errMsg= ex.getMessage()!=null?ex.getMessage():"服务器访问失败";
            throw new RuntimeException("获取服务列表失败："+errMsg, ex);
        }
    }

    @Override
    public void deleteService(ServiceType serviceType, String serviceName) {
        String typeName = typeToString(serviceType);

        IGeoService service1 = getService(serviceType, serviceName);
        // An unknown service name makes deletion a silent no-op.
        if (service1 == null)
            return;
        String id = service1.getId();

        Map<String, String> headers = getRequestHeader();
        //先关闭
        String response = HttpClientUtil.doGet(String.format("%s/rest/manage/%s/updateStatus?id=%s&status=0", baseUrl, typeName, id), null, headers, 10000);
        // The manage endpoints address services by id, not name. The updateStatus reply is
        // overwritten here, so only the delete reply is checked.
        response = HttpClientUtil.doGet(String.format("%s/rest/manage/%s/delete?id=%s", baseUrl, typeName, id), null, headers, 10000);
        JSONObject responseObj = JSONObject.parseObject(response);
        String msg = responseObj.getString("Message");
        // A missing Message is null, which equalsIgnoreCase treats as a failure.
        if (!"success".equalsIgnoreCase(msg)) {
            throw new RuntimeException("删除服务失败!" + msg);
        }
    }

    @Override
    public IGeoService getService(ServiceType serviceType, String serviceName) {
        String typeName = typeToString(serviceType);
        Map<String, String> map = new HashMap<>();
        map.put("types", typeName);
        map.put("key", serviceName);

        List<IGeoService> lst = queryServices(map);
        // The key search can return several entries; only an exact, case-sensitive name match is
        // returned, the first one wins, and no match gives null.
        return lst.stream().filter(s -> s.getName().equals(serviceName)).findFirst().orElse(null);
    }

    @Override
    public IGeoService publishService(IServicePublishParams params) {
        // The params must be AnalyseServicePublishParams, or the cast throws ClassCastException.
        AnalyseServicePublishParams fparams = (AnalyseServicePublishParams)params;
        String typeName = typeToString(fparams.getServiceType());
        // This runs before the save, so a new database can be registered even when the save later
        // fails.
        String datasourceKey = resolveDatasourceKey(fparams);

        JSONObject body = new JSONObject();
        body.put("name", fparams.getServiceName());
        body.put("alias", fparams.getServiceAliasName());
        body.put("group", "dataSource");
        body.put("datasourceKey", datasourceKey);
        body.put("layer", fparams.getPublishDataset().getDatasetName());
        // The layer alias reuses the dataset name.
        body.put("layerAlias", fparams.getPublishDataset().getDatasetName());
        body.put("shapeField", fparams.getGeometryField());
        body.put("primaryField", fparams.getOidField());
        body.put("status", 1);
        // A null isSpatialTable counts as false and is sent as 0.
        body.put("isSpatialTable", Boolean.TRUE.equals(fparams.getIsSpatialTable()) ? 1 : 0);
        body.put("useCustomSQL", 0);
        // fastjson writes the list as an array of objects with name, alias, order and type.
        body.put("fields", fparams.getFieldList());

        Map<String, String> headers = getRequestHeader();
        String response = HttpClientUtil.doPostJson(String.format("%s/rest/manage/%s/save", baseUrl, typeName), body.toJSONString(), headers, 10000);
        JSONObject responseObj = JSONObject.parseObject(response);
        String msg = responseObj.getString("Message");
        if (!"success".equalsIgnoreCase(msg)) {
            throw new RuntimeException(msg == null ? "服务发布失败！" : msg);
        } else {
            JSONObject results = responseObj.getJSONObject("Results");
            // The returned service is read back through findByTypeAndKey, so its id, URL and type
            // come from the listing; if it is absent, the publish counts as failed.
            IGeoService service = getService(fparams.getServiceType(), fparams.getServiceName());
            if(service == null) {
                throw new RuntimeException(fparams.getServiceName()+"服务发布失败！");
            }
            return service;
        }
    }

    /**
     * Returns the key of the server database matching the dataset's dbUrl, registering one when
     * none matches; failures throw.
     */
    private String resolveDatasourceKey(AnalyseServicePublishParams params) {
        PublishDataset ds = params.getPublishDataset();

        //先根据url获取数据源，若没有，则创建数据源
        String datasourceKey = null;

        // dbtype=0 matches the dbtype sent when registering below; this GET carries no headers.
        JSONObject responseObj = JSONObject.parseObject(HttpClientUtil.doGet(String.format("%s/rest/manage/dbManager/listDatabase?dbtype=0", baseUrl)));
        String msg = responseObj.getString("Message");
        if (!"success".equalsIgnoreCase(msg)) {
            throw new RuntimeException("获取数据源列表失败!" + msg);
        }

        JSONArray tmp = responseObj.getJSONArray("Results");
        for (int i = 0; i < tmp.size(); i++) {
            JSONObject ds1 = tmp.getJSONObject(i);
            // Null entries are skipped, and the first entry whose "ip:port/dbName" equals dbUrl
            // wins, for example "dbhost:5432/gis".
            if (ds1 != null) {
                JSONObject connectInfo = ds1.getJSONObject("connectInfo");
                String dbUrl1 = connectInfo.getString("ip") + ":" + connectInfo.getString("port") + "/" + connectInfo.getString("dbName");
                if(ds.getDbUrl().equals(dbUrl1)) {
                    datasourceKey = ds1.getString("key");
                    break;
                }
            }
        }
        if (datasourceKey == null) {
            String ip=null, port=null, dbName=null;
            // Example: "dbhost:5432/gis" splits into "dbhost:5432" and dbName "gis". With no
            // slash, or one only at position 0, dbName stays null and the whole string is parsed.
            int tmppos = ds.getDbUrl().lastIndexOf("/");
            String tmp2 = null;
            if(tmppos > 0){
                tmp2 = ds.getDbUrl().substring(0, tmppos);
                dbName = ds.getDbUrl().substring(tmppos+1);
            }
            else
                tmp2 = ds.getDbUrl();
            // The limit of 2 keeps everything after the first colon as port: "dbhost:5432" gives
            // ip "dbhost" and port "5432". With no colon, port stays null.
            String[] segs = tmp2.split(":",2);
            if (segs.length == 2) {
                ip = segs[0];
                port = segs[1];
            } else {
                ip = tmp2;
            }
            // The database name is dbUrl with slashes and colons removed, for example
            // "dbhost5432gis".
            String alias = ds.getDbUrl().replace("/","").replace(":","");

            int sdbType = 22;
            // dbType "1" selects sdbtype 3; any other value keeps 22.
            if(ds.getDbType().equals("1"))
                sdbType = 3;
            JSONObject body = new JSONObject();
            body.put("sdbtype", sdbType);
            body.put("dbtype", 0);
            body.put("name", alias);

            JSONObject connect = new JSONObject();
            connect.put("dbName", dbName);
            connect.put("dbType", "");
            connect.put("ip", ip);
            connect.put("port", port);
            connect.put("username", ds.getDbUser());
            connect.put("password", ds.getDbPassword());
            connect.put("connectParam", "");

            body.put("connectInfo", connect);

            String response = HttpClientUtil.doPostJson(String.format("%s/rest/manage/dbManager/saveDatabase", baseUrl), body.toJSONString(), getRequestHeader(), 10000);
            JSONObject ret = JSONObject.parseObject(response);
            String msg2 = ret.getString("Message");
            if (!"success".equalsIgnoreCase(msg2)) {
                throw new RuntimeException("数据源注册失败!" + msg2);
            }

            JSONObject res = ret.getJSONObject("Results");
            // The new database's key is read from the Results object of the save reply.
            datasourceKey = res.getString("key");
        }

        // Guards against a success reply that carries no key.
        if(datasourceKey == null) {
            throw new RuntimeException("数据源注册失败！");
        }
        return datasourceKey;
    }

    /**
     * Supplies the single access-token header sent on the save, delete and status calls and the
     * database registration.
     */
    private Map<String,String> getRequestHeader()
    {
        Map<String, String> headers = new HashMap<>();
        headers.put("access-token", "<access-token>");
        return headers;
    }

    /**
     * Sends params as query arguments. A missing Results array gives an empty list. Any failure,
     * including the non-success exception thrown inside, is caught and wrapped again with a
     * prefix.
     */
    private List<IGeoService> queryServices(Map<String,String> params) {
        List<IGeoService> res = new ArrayList<>();

        try{
            String result = HttpClientUtil.doGet(String.format("%s/rest/manage/servicebase/findByTypeAndKey", baseUrl), params);
            JSONObject responseObj = JSONObject.parseObject(result);
            String msg = responseObj.getString("Message");
            if (!"success".equalsIgnoreCase(msg)) {
                throw new RuntimeException("获取服务列表失败!" + msg);
            }

            JSONArray tmp = responseObj.getJSONArray("Results");
            if(tmp == null)
                return res;
            int cnt = tmp.size();
            for(int i=0;i<cnt;i++){
                JSONObject obj = tmp.getJSONObject(i);
                IGeoService service = toService(obj);
                if(service != null)
                    res.add(service);
            }
            return res;
        }
        catch (Exception ex) {
            String errMsg= ex.getMessage()!=null?ex.getMessage():"服务器访问失败";
            throw new RuntimeException("获取服务列表失败："+errMsg, ex);
        }
    }


    /**
     * Copies name, id, alias, url and type from one listing entry; server and serviceCapabilities
     * are left null.
     */
    private AnalyseService toService(JSONObject obj) {
        AnalyseService ret = new AnalyseService();
        String tmp = obj.getString("name");
        ret.setName(tmp);
        tmp = obj.getString("id");
        ret.setId(tmp);
        tmp = obj.getString("alias");
        ret.setAliasName(tmp);

        ret.setServiceType(ServiceType.Unknown);
        tmp = obj.getString("url");
        ret.setServiceUrl(tmp);
        tmp = obj.getString("type");
        ret.setServiceType(parseServiceType(tmp));
        return ret;
    }

    /**
     * Only the two analysis types have server names; any other type, or null, yields null.
     */
    private String typeToString(ServiceType serviceType)
    {
        if(serviceType == ServiceType.AnalyseQuery)
            return "query";
        else if(serviceType == ServiceType.AnalyseYZFX)
            return "yzfx";
        else
            return null;
    }

    /**
     * Case-insensitive inverse of typeToString; missing or unrecognised strings become Unknown.
     */
    private ServiceType parseServiceType(String strServiceType) {
        if("query".equalsIgnoreCase(strServiceType))
            return ServiceType.AnalyseQuery;
        else if("yzfx".equalsIgnoreCase(strServiceType))
            return ServiceType.AnalyseYZFX;
        else
            return ServiceType.Unknown;
    }

    public AnalyseServer(String baseUrl, String userName, String password) {
        // Only one trailing slash is removed, so "a/b//" becomes "a/b/"; a null baseUrl throws
        // NullPointerException.
        if(baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length()-1);
        }
        this.baseUrl = baseUrl;
        this.userName = userName;
        this.password = password;
    }
}
