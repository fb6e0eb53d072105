/*
 * Part of the stand-in for the vendor's map servers: the vector-tile server's calls
 * (dictionary.do, datasource/*, service/data/*, service/vector/*, service/grid/list.do, style/*,
 * cut/task/stop.do, update/service/saveTask.do). Data sources, data groups, data services, map
 * services, styles, cut and update tasks are kept in memory; cutting only records the task.
 */
package com.garralin.adf.stubs.mapserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

class VTileServerApi {
    /**
     * Status of a cut task that has been stopped
     */
    static final String TASK_STOPPED = "5";

    private final MapServerStub stub;
    private final Map<String, JSONObject> datasources = new LinkedHashMap<>();
    private final Map<String, JSONObject> groups = new LinkedHashMap<>();
    private final Map<String, JSONObject> dataServices = new LinkedHashMap<>();
    private final Map<String, JSONObject> mapServices = new LinkedHashMap<>();
    private final List<JSONObject> styles = new ArrayList<>();
    private final List<JSONObject> grids = new ArrayList<>();
    private final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    private final List<JSONObject> updateTasks = new ArrayList<>();

    VTileServerApi(MapServerStub stub) {
        this.stub = stub;
        // the two pyramids the server starts with; the geographic one is the default
        grids.add(grid("1", "CGCS2000经纬度", 1, -180, 90));
        grids.add(grid("2", "WebMercator", 0, -20037508.342787, 20037508.342787));
    }

    private static JSONObject grid(String id, String name, int isDefault, double x, double y) {
        return new JSONObject(true).fluentPut("id", id).fluentPut("name", name).fluentPut("description", name)
                .fluentPut("isDefault", isDefault)
                .fluentPut("xml", String.format("<TileOrigin><X>%s</X><Y>%s</Y></TileOrigin>", x, y));
    }

    synchronized Object handle(Request req) throws IOException {
        switch (req.path) {
            case "/dictionary.do":
                return MapServerStub.ok("data", new JSONObject().fluentPut("MapServerUrl", stub.getBaseUrl()));
            case "/datasource/list.do":
                return datasourceList(req);
            case "/datasource/save.do":
                return datasourceSave(req);
            case "/service/data/group/list.do":
                return MapServerStub.ok("data", new JSONArray(new ArrayList<>(groups.values())));
            case "/service/data/group/save.do":
                return groupSave(req.param("name"));
            case "/service/data/list.do":
                return dataList(req);
            case "/service/data/detail.do":
                return detail(dataServices.get(req.param("id")), req.param("id"));
            case "/service/data/register/mult.do":
                return dataRegister(JSON.parseArray(req.param("datas")));
            case "/service/data/compactRegister.do":
                return compactRegister(req.json);
            case "/service/data/update.do":
                return dataUpdate(req);
            case "/service/data/cut.do":
                return cut(dataServices.get(req.param("id")), req.param("config"));
            case "/service/data/delete.do":
                return delete(dataServices, req.param("ids"));
            case "/service/grid/list.do":
                return MapServerStub.ok("data", new JSONArray(new ArrayList<>(grids)));
            case "/service/vector/list.do":
                return vectorList(req);
            case "/service/vector/detail.do":
                return detail(findByName(mapServices, req.param("serviceName")), req.param("serviceName"));
            case "/service/vector/registerByDataIds.do":
                return registerByDataIds(req.param("serviceName"), req.param("serviceAlias"), req.param("dataIds"));
            case "/service/vector/delete.do":
                return delete(mapServices, req.param("ids"));
            case "/service/vector/setDefaultStyle.do":
                return setDefaultStyle(req.param("id"), req.param("styleId"));
            case "/service/vector/cut.do":
                return cut(mapServices.get(req.param("id")), req.param("config"));
            case "/service/vector/deleteImageCache.do":
                return mapServices.containsKey(req.param("id")) ? MapServerStub.ok(null, null) : MapServerStub.error("服务不存在");
            case "/cut/task/stop.do":
                return stopTask(req.param("taskId"));
            case "/style/list.do":
                return styleList(req.param("serviceId"));
            case "/style/import.do":
                return styleImport(req);
            case "/update/service/saveTask.do":
                return saveUpdateTask(req);
            default:
                return null;
        }
    }

    private JSONObject datasourceList(Request req) {
        List<String> types = req.param("types") == null || req.param("types").isEmpty()
                ? null : Arrays.asList(req.param("types").split(","));
        List<Object> list = datasources.values().stream()
                .filter(ds -> types == null || types.contains(ds.getString("type")))
                .collect(Collectors.toList());
        return page(list, req);
    }

    private JSONObject datasourceSave(Request req) {
        JSONObject ds = new JSONObject(true);
        ds.put("id", stub.nextId());
        ds.put("name", req.param("name"));
        ds.put("description", req.param("description"));
        ds.put("connectionContent", req.param("connectionContent"));
        ds.put("source", req.intParam("source", 1));
        ds.put("type", req.param("type"));
        ds.put("status", 1);
        datasources.put(ds.getString("id"), ds);
        return MapServerStub.ok("data", new JSONObject().fluentPut("id", ds.getString("id")));
    }

    private JSONObject groupSave(String name) {
        if (name == null || name.isEmpty() || findByName(groups, name) != null) {
            return MapServerStub.error("分组名称为空或已存在：" + name);
        }
        JSONObject group = new JSONObject(true).fluentPut("id", stub.nextId()).fluentPut("name", name);
        groups.put(group.getString("id"), group);
        return MapServerStub.ok("data", group);
    }

    private JSONObject dataList(Request req) {
        String groupId = req.param("groupId");
        String keyWord = req.param("keyWord");
        List<Object> list = dataServices.values().stream()
                .filter(d -> groupId == null || groupId.equals(d.getString("groupId")))
                .filter(d -> keyWord == null || d.getString("name").contains(keyWord))
                .collect(Collectors.toList());
        return page(list, req);
    }

    /**
     * Registers every entry or none: names must be new within their group and the data source must exist
     */
    private JSONObject dataRegister(JSONArray datas) {
        for (int i = 0; i < datas.size(); i++) {
            JSONObject data = datas.getJSONObject(i);
            if (!datasources.containsKey(data.getString("dataSourceId"))) {
                return MapServerStub.error("数据源不存在：" + data.getString("dataSourceId"));
            }
            if (findDataService(data.getString("name"), data.getString("groupId")) != null) {
                return MapServerStub.error("数据服务已存在：" + data.getString("name"));
            }
        }
        for (int i = 0; i < datas.size(); i++) {
            JSONObject data = datas.getJSONObject(i);
            data.put("id", stub.nextId());
            data.put("groupId", data.getString("groupId"));
            dataServices.put(data.getString("id"), data);
        }
        return MapServerStub.ok(null, null);
    }

    /**
     * Registers a data service with its own connection in one call; an existing name answers with
     * an error and the id it already has
     */
    private JSONObject compactRegister(JSONObject body) {
        JSONObject existing = findByName(dataServices, body.getString("dataName"));
        if (existing != null) {
            return MapServerStub.error("数据服务已存在").fluentPut("data", new JSONObject().fluentPut("id", existing.getString("id")));
        }
        JSONObject data = new JSONObject(true);
        data.put("id", stub.nextId());
        data.put("name", body.getString("dataName"));
        data.put("tableName", body.getString("tableName"));
        data.put("groupId", body.getString("category"));
        data.put("gridId", body.getString("gridId"));
        data.put("gridUnit", body.getInteger("gridUnit"));
        data.put("connection", new JSONObject(true).fluentPut("sourceType", body.getString("sourceType"))
                .fluentPut("address", body.getString("address")).fluentPut("userName", body.getString("userName")));
        dataServices.put(data.getString("id"), data);
        return MapServerStub.ok("data", new JSONObject().fluentPut("id", data.getString("id")));
    }

    private JSONObject dataUpdate(Request req) {
        JSONObject data = dataServices.get(req.param("id"));
        if (data == null) {
            return MapServerStub.error("数据服务不存在：" + req.param("id"));
        }
        data.put("name", req.param("name"));
        data.put("groupId", req.param("groupId"));
        data.put("fields", req.param("fields") == null ? null : Arrays.asList(req.param("fields").split(",")));
        data.put("geometryField", req.param("geomField"));
        data.put("info", req.param("config"));
        return MapServerStub.ok(null, null);
    }

    private JSONObject vectorList(Request req) {
        String keyWord = req.param("keyWord");
        List<Object> list = mapServices.values().stream()
                .filter(s -> keyWord == null || s.getString("name").contains(keyWord)
                        || (s.getString("alias") != null && s.getString("alias").contains(keyWord)))
                .collect(Collectors.toList());
        return page(list, req);
    }

    private JSONObject registerByDataIds(String name, String alias, String dataIds) {
        if (name == null || name.isEmpty() || findByName(mapServices, name) != null) {
            return MapServerStub.error("服务名称为空或已存在：" + name);
        }
        List<String> ids = Arrays.asList(dataIds.split(","));
        JSONObject dataSetMap = new JSONObject(true);
        for (String id : ids) {
            JSONObject data = dataServices.get(id);
            if (data == null) {
                return MapServerStub.error("数据服务不存在：" + id);
            }
            dataSetMap.put(data.getString("name"), id);
        }
        JSONObject service = new JSONObject(true);
        service.put("id", stub.nextId());
        service.put("name", name);
        service.put("alias", alias);
        service.put("haslabel", false);
        service.put("defaultstyle", "_default__");
        service.put("dataServiceIds", new JSONArray(new ArrayList<>(ids)));
        service.put("info", new JSONObject().fluentPut("dataSetMap", dataSetMap).toJSONString());
        mapServices.put(service.getString("id"), service);
        return MapServerStub.ok(null, null);
    }

    private JSONObject setDefaultStyle(String id, String styleId) {
        JSONObject service = mapServices.get(id);
        if (service == null) {
            return MapServerStub.error("服务不存在：" + id);
        }
        boolean styleExists = styles.stream().anyMatch(s -> s.getString("styleId").equals(styleId)
                && s.getString("belongService").equals(service.getString("name")));
        if (!styleExists) {
            return MapServerStub.error("样式不存在：" + styleId);
        }
        service.put("defaultstyle", styleId);
        return MapServerStub.ok(null, null);
    }

    /**
     * Records a cut task on the service; no tiles are made
     */
    private JSONObject cut(JSONObject target, String config) {
        if (target == null) {
            return MapServerStub.error("服务不存在");
        }
        JSONObject task = new JSONObject(true).fluentPut("id", stub.nextId()).fluentPut("config", config)
                .fluentPut("status", "0").fluentPut("target", target.getString("id"));
        tasks.put(task.getString("id"), task);
        target.put("cutConfig", config);
        target.put("taskId", task.getString("id"));
        target.put("taskStatus", "0");
        return MapServerStub.ok("data", task);
    }

    private JSONObject stopTask(String taskId) {
        JSONObject task = tasks.get(taskId);
        if (task == null) {
            return MapServerStub.error("切片任务不存在：" + taskId);
        }
        task.put("status", TASK_STOPPED);
        for (Map<String, JSONObject> services : Arrays.asList(mapServices, dataServices)) {
            JSONObject target = services.get(task.getString("target"));
            if (target != null && taskId.equals(target.getString("taskId"))) {
                target.put("taskStatus", TASK_STOPPED);
            }
        }
        return MapServerStub.ok(null, null);
    }

    /**
     * Styles of a map service, asked for by its id or its name
     */
    private JSONObject styleList(String serviceId) {
        JSONObject service = mapServices.get(serviceId);
        String serviceName = service == null ? serviceId : service.getString("name");
        List<Object> list = styles.stream()
                .filter(s -> s.getString("belongService").equals(serviceName))
                .collect(Collectors.toList());
        return MapServerStub.ok("data", new JSONArray(list));
    }

    /**
     * The style content comes as the gzipped JSON's bytes, written as comma-separated unsigned
     * decimals; it must unpack to a JSON object
     */
    private JSONObject styleImport(Request req) throws IOException {
        String serviceName = req.param("belongService");
        if (findByName(mapServices, serviceName) == null) {
            return MapServerStub.error("服务不存在：" + serviceName);
        }
        String[] numbers = req.param("styleContent").split(",");
        byte[] gzipped = new byte[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            gzipped[i] = (byte) Integer.parseInt(numbers[i].trim());
        }
        String content;
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject styleJson = JSON.parseObject(content);
        String styleId = req.param("styleId");
        styles.removeIf(s -> s.getString("styleId").equals(styleId) && s.getString("belongService").equals(serviceName));
        JSONObject style = new JSONObject(true);
        style.put("id", stub.nextId());
        style.put("styleId", styleId);
        style.put("name", req.param("styleName"));
        style.put("belongService", serviceName);
        style.put("x", req.param("x"));
        style.put("y", req.param("y"));
        style.put("content", styleJson);
        styles.add(style);
        return MapServerStub.ok(null, null);
    }

    private JSONObject saveUpdateTask(Request req) {
        if (!mapServices.containsKey(req.param("id"))) {
            return MapServerStub.error("服务不存在：" + req.param("id"));
        }
        byte[] xml = req.files.get("xml");
        if (xml == null || xml.length == 0) {
            return MapServerStub.error("未上传更新范围");
        }
        JSONObject task = new JSONObject(true).fluentPut("id", stub.nextId()).fluentPut("serviceId", req.param("id"))
                .fluentPut("time", req.param("time")).fluentPut("type", req.param("type"))
                .fluentPut("xml", new String(xml, StandardCharsets.UTF_8));
        updateTasks.add(task);
        return MapServerStub.ok("data", task);
    }

    private static JSONObject detail(JSONObject item, String key) {
        return item == null ? MapServerStub.error("不存在：" + key) : MapServerStub.ok("data", item);
    }

    private static JSONObject delete(Map<String, JSONObject> items, String ids) {
        boolean removed = false;
        for (String id : ids.split(",")) {
            removed |= items.remove(id) != null;
        }
        return removed ? MapServerStub.ok(null, null) : MapServerStub.error("不存在：" + ids);
    }

    private JSONObject findDataService(String name, String groupId) {
        return dataServices.values().stream()
                .filter(d -> d.getString("name").equals(name) && String.valueOf(d.getString("groupId")).equals(String.valueOf(groupId)))
                .findFirst().orElse(null);
    }

    private static JSONObject findByName(Map<String, JSONObject> items, String name) {
        return items.values().stream().filter(i -> i.getString("name").equals(name)).findFirst().orElse(null);
    }

    /**
     * One page (pageIndex from 0) with the total count
     */
    private static JSONObject page(List<Object> list, Request req) {
        int pageIndex = req.intParam("pageIndex", 0);
        int rows = req.intParam("rows", list.size());
        int from = Math.min(pageIndex * rows, list.size());
        int to = Math.min(from + rows, list.size());
        return MapServerStub.ok("data", new JSONArray(new ArrayList<>(list.subList(from, to)))).fluentPut("total", list.size());
    }
}
