/*
 * Part of the stand-in for the vendor's map servers: the analysis server's calls (rest/ping,
 * rest/manage/{type}/save|updateStatus|delete, rest/manage/servicebase/findByTypeAndKey,
 * rest/manage/dbManager/listDatabase|saveDatabase). Answers are {"Message": "success"|text,
 * "Results": ...}; services and databases are kept in memory.
 */
package com.garralin.adf.stubs.mapserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class AnalyseServerApi {
    private final MapServerStub stub;
    private final Map<String, JSONObject> services = new LinkedHashMap<>();
    private final Map<String, JSONObject> databases = new LinkedHashMap<>();

    AnalyseServerApi(MapServerStub stub) {
        this.stub = stub;
    }

    synchronized Object handle(Request req) {
        if (req.path.equals("/rest/ping")) {
            return success(null);
        }
        String[] parts = req.path.substring("/rest/manage/".length()).split("/");
        if (parts.length != 2) {
            return null;
        }
        String group = parts[0];
        switch (parts[1]) {
            case "listDatabase":
                return listDatabase(req.param("dbtype"));
            case "saveDatabase":
                return saveDatabase(req.json);
            case "findByTypeAndKey":
                return find(req.param("types"), req.param("key"));
            case "save":
                return save(group, req.json);
            case "updateStatus":
                return updateStatus(group, req.param("id"), req.param("status"));
            case "delete":
                return delete(group, req.param("id"));
            default:
                return null;
        }
    }

    private JSONObject listDatabase(String dbtype) {
        JSONArray results = new JSONArray();
        for (JSONObject db : databases.values()) {
            if (dbtype == null || dbtype.equals(db.getString("dbtype"))) {
                results.add(db);
            }
        }
        return success(results);
    }

    private JSONObject saveDatabase(JSONObject body) {
        if (body == null || body.getJSONObject("connectInfo") == null) {
            return failure("缺少连接信息");
        }
        JSONObject db = new JSONObject(true);
        db.put("key", stub.nextId());
        db.put("name", body.getString("name"));
        db.put("sdbtype", body.getString("sdbtype"));
        db.put("dbtype", body.getString("dbtype"));
        JSONObject connectInfo = body.getJSONObject("connectInfo");
        connectInfo.remove("password");
        db.put("connectInfo", connectInfo);
        databases.put(db.getString("key"), db);
        return success(new JSONObject().fluentPut("key", db.getString("key")));
    }

    private JSONObject find(String types, String key) {
        List<String> typeList = types == null ? null : Arrays.asList(types.split(","));
        JSONArray results = new JSONArray();
        for (JSONObject service : services.values()) {
            if ((typeList == null || typeList.contains(service.getString("type")))
                    && (key == null || service.getString("name").contains(key))) {
                results.add(service);
            }
        }
        return success(results);
    }

    /**
     * The service's data source must be registered and its name must be new for the type
     */
    private JSONObject save(String type, JSONObject body) {
        if (body == null || body.getString("name") == null) {
            return failure("服务名称为空");
        }
        if (!databases.containsKey(body.getString("datasourceKey"))) {
            return failure("数据源不存在：" + body.getString("datasourceKey"));
        }
        String name = body.getString("name");
        if (services.values().stream().anyMatch(s -> s.getString("type").equals(type) && s.getString("name").equals(name))) {
            return failure("服务已存在：" + name);
        }
        JSONObject service = new JSONObject(true);
        service.putAll(body);
        service.put("id", stub.nextId());
        service.put("type", type);
        service.put("url", stub.getBaseUrl() + "/rest/analyse/" + type + "/" + name);
        services.put(service.getString("id"), service);
        return success(service);
    }

    private JSONObject updateStatus(String type, String id, String status) {
        JSONObject service = services.get(id);
        if (service == null || !service.getString("type").equals(type)) {
            return failure("服务不存在：" + id);
        }
        service.put("status", Integer.valueOf(status));
        return success(null);
    }

    private JSONObject delete(String type, String id) {
        JSONObject service = services.get(id);
        if (service == null || !service.getString("type").equals(type)) {
            return failure("服务不存在：" + id);
        }
        services.remove(id);
        return success(null);
    }

    private static JSONObject success(Object results) {
        return new JSONObject().fluentPut("Message", "success").fluentPut("Results", results);
    }

    private static JSONObject failure(String message) {
        return new JSONObject().fluentPut("Message", message);
    }
}
