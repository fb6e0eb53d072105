/*
 * Part of the stand-in for the vendor's map servers: the IME server's REST calls under /rest
 * (admin/version, list, detail, publish, publishTile, stop, delete, dtile/temp, {name}/dtile/reload,
 * datasource/list, datasource/publish). Services and data sources are kept in memory.
 */
package com.garralin.adf.stubs.mapserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

class ImeServerApi {
    private final MapServerStub stub;
    /**
     * services by name
     */
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    private final JSONArray datasources = new JSONArray();

    ImeServerApi(MapServerStub stub) {
        this.stub = stub;
    }

    synchronized Object handle(Request req) {
        String path = req.path.substring("/rest/".length());
        switch (path) {
            case "admin/version":
                return MapServerStub.ok("result", new JSONObject().fluentPut("version", "stand-in"));
            case "admin/list":
                return list(req.param("type"));
            case "admin/detail":
                return detail(req.param("name"));
            case "admin/publish":
                return publish(req.param("type"), req.param("name"), req.param("alias"), req.param("datasourceID"), req.param("dataset"));
            case "admin/publishTile":
                return publish(req.param("type"), req.param("name"), req.param("alias"), req.param("datasource"), req.param("datasetName"));
            case "admin/stop":
                return setStatus(req.param("name"), "stopped");
            case "admin/delete":
                return services.remove(req.param("name")) == null
                        ? MapServerStub.error("服务不存在：" + req.param("name")) : MapServerStub.ok(null, null);
            case "admin/dtile/temp":
                return publishTemp(req.param("path"), req.param("srid"));
            case "admin/datasource/list":
                return datasourceList(req.param("cate"));
            case "admin/datasource/publish":
                return datasourcePublish(req);
            default:
                if (path.endsWith("/dtile/reload")) {
                    String name = path.substring(0, path.length() - "/dtile/reload".length());
                    return services.containsKey(name) ? MapServerStub.ok(null, null) : MapServerStub.error("服务不存在：" + name);
                }
                return null;
        }
    }

    private JSONObject list(String type) {
        JSONArray results = new JSONArray();
        for (JSONObject service : services.values()) {
            if (type == null || "all".equals(type) || type.equals(service.getString("serviceType"))) {
                results.add(service);
            }
        }
        return MapServerStub.ok("results", results);
    }

    private JSONObject detail(String name) {
        JSONObject service = services.get(name);
        return service == null ? MapServerStub.error("服务不存在：" + name) : MapServerStub.ok("result", service);
    }

    private JSONObject publish(String type, String name, String alias, String datasourceId, String dataset) {
        if (name == null || name.isEmpty()) {
            return MapServerStub.error("服务名称为空");
        }
        if (services.containsKey(name)) {
            return MapServerStub.error("服务已存在：" + name);
        }
        if (findDatasource(datasourceId) == null) {
            return MapServerStub.error("数据源不存在：" + datasourceId);
        }
        JSONObject service = newService(type, name, alias);
        service.put("datasource", datasourceId);
        service.put("dataset", dataset);
        services.put(name, service);
        return MapServerStub.ok("result", service);
    }

    private JSONObject publishTemp(String path, String srid) {
        if (path == null || path.isEmpty()) {
            return MapServerStub.error("未指定栅格文件");
        }
        JSONObject service = newService("DTile", "temp_" + stub.nextId(), path);
        service.put("path", path);
        service.put("srid", srid);
        services.put(service.getString("name"), service);
        return MapServerStub.ok("result", service);
    }

    /**
     * The capability key is the lowercased type, "wmts" for Tile; the url lies under /rest/{name}
     */
    private JSONObject newService(String type, String name, String alias) {
        String capName = "Tile".equals(type) ? "wmts" : type.toLowerCase();
        JSONObject service = new JSONObject(true);
        service.put("id", stub.nextId());
        service.put("name", name);
        service.put("alias", alias);
        service.put("serviceType", type);
        service.put("status", "started");
        service.put("root", stub.getBaseUrl() + "/rest/");
        service.put("capacities", new JSONObject().fluentPut(capName, stub.getBaseUrl() + "/rest/" + name + "/" + capName));
        return service;
    }

    private JSONObject setStatus(String name, String status) {
        JSONObject service = services.get(name);
        if (service == null) {
            return MapServerStub.error("服务不存在：" + name);
        }
        service.put("status", status);
        return MapServerStub.ok(null, null);
    }

    private JSONObject datasourceList(String cate) {
        JSONArray results = new JSONArray();
        for (int i = 0; i < datasources.size(); i++) {
            JSONObject ds = datasources.getJSONObject(i);
            if (cate == null || cate.equals(ds.getString("cate"))) {
                results.add(ds);
            }
        }
        return MapServerStub.ok("results", results);
    }

    private JSONObject datasourcePublish(Request req) {
        // names are unique within a category
        String name = req.param("name");
        for (int i = 0; i < datasources.size(); i++) {
            JSONObject ds = datasources.getJSONObject(i);
            if (ds.getString("name").equals(name) && ds.getString("cate").equals(req.param("cate"))) {
                return MapServerStub.error("数据源已存在：" + name);
            }
        }
        JSONObject ds = new JSONObject(true);
        ds.put("id", stub.nextId());
        ds.put("cate", req.param("cate"));
        ds.put("name", name);
        ds.put("connParams", req.param("connParams"));
        ds.put("user", req.param("user"));
        ds.put("type", req.param("type"));
        datasources.add(ds);
        return MapServerStub.ok("result", ds);
    }

    private JSONObject findDatasource(String id) {
        for (int i = 0; i < datasources.size(); i++) {
            if (datasources.getJSONObject(i).getString("id").equals(id)) {
                return datasources.getJSONObject(i);
            }
        }
        return null;
    }
}
