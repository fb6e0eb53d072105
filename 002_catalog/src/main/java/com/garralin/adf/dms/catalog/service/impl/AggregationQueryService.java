/*
 * Builds and serves per-catalog-node feature counts grouped by administrative district, as points
 * for a tiled map. The public aggregation method runs a grouped count over the node's layer. It
 * spreads those counts onto district centres for each configured level and stores the list in a
 * shared map keyed by node id. query reads that map for one tile and zoom level and returns
 * GeoJSON point features. When the entry is missing, query first fills it through the synchronized
 * private loader. Map entries change only when aggregation(AppCatalogNode) runs again for that
 * node.
 */
package com.garralin.adf.dms.catalog.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeDao;
import com.garralin.adf.dms.catalog.dto.display.AggregationLevel;
import com.garralin.adf.dms.catalog.dto.display.AggregationSetting;
import com.garralin.adf.dms.catalog.entity.AppCatalogNode;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictItemDTO;
import com.garralin.adf.dms.datasource.dto.district.DistrictLevelDTO;
import com.garralin.adf.dms.datasource.service.DistrictService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class AggregationQueryService {

    private static final Logger log = LoggerFactory.getLogger(AggregationQueryService.class);

    @Resource
    private DistrictService districtService;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private AppCatalogNodeDao appCatalogNodeDao;

    /**
     * Cache shared by concurrent requests, from node id to the district points built for it.
     * Entries are replaced whole by put or dropped by remove; a stored list is not edited
     * afterwards.
     */
    private Map<String,List<DistrictCountResult>> nodeDistrictAggMap = new ConcurrentHashMap<>();

    /**
     * Column in the node layer that holds each feature's district code. It is inserted directly
     * into the grouping SQL and defaults to county_code.
     */
    @Value("${project.xzqdm-field:county_code}")
    private String xzqdmField;

    /**
     * One aggregated point: a district's centre (lon, lat), its id, name and code, the node name
     * as type, and the summed feature count. startLevel..endLevel is the zoom range in which query
     * returns it.
     */
    class DistrictCountResult{
        Object gid;
        double lon;
        double lat;
        String type;
        String xzqmc;
        String xzqdm;
        int f_sum;
        int startLevel;
        int endLevel;
    }

    /**
     * 聚合查询
     * @param appCatalogNode
     */
    public void aggregation(AppCatalogNode appCatalogNode) {
        IFeatureWorkspace workspace = null;
        try {
            // Aggregation is enabled only when the flag is set and positive. When it is off or has
            // no setting, the cached entry is dropped, so the next query calls back into this
            // method.
            boolean show = appCatalogNode.getShowAggregation() != null && appCatalogNode.getShowAggregation().shortValue() > 0;
            if(!show || StringUtil.isEmpty(appCatalogNode.getAggregationSetting())) {
                nodeDistrictAggMap.remove(appCatalogNode.getId());
                return;
            }
            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(appCatalogNode.getDatasetId());
            DatabaseDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
            workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
            IFeatureClass nodeLayer = workspace.openFeatureClass(datasetNameInfo.getName());
            // If the layer cannot be opened, nothing is stored or removed, so any earlier entry
            // for the node remains.
            if(nodeLayer == null){
                return;
            }
            List<DistrictCountResult> districtCountResults = new ArrayList<>();
            // Yields one row per distinct district code with its feature count, for example
            // '110105' with f_sum 42. These codes are matched below by prefix, not by equality.
            String sql = String.format("select %s as xzqdm,count(%s) as f_sum from %s group by %s", xzqdmField,
                    xzqdmField, nodeLayer.getFullName(), xzqdmField);
            List<Map<String, Object>> dataCountResult = workspace.queryList(sql);
            AggregationSetting setting = JSONObject.parseObject(appCatalogNode.getAggregationSetting(),AggregationSetting.class);
            List<DistrictItemDTO> districtItems = districtService.getDistrictItemList(setting.getDistrictId());
            DistrictLevelDTO districtLevelDTO = null;
            for (AggregationLevel aggregationLevel : setting.getLevels()) {
                IFeatureWorkspace disWorkspace  = null;
                try {
                    // Only district items whose level index equals this level's district index
                    // take part; a level with none is skipped.
                    List<DistrictItemDTO> itemList = ListUtil.findAll(districtItems,l-> l.getLevelIndex().equals(aggregationLevel.getDistrictIndex()));
                    if(itemList == null || itemList.size() == 0){
                        continue;
                    }
                    for (DistrictItemDTO districtItem : itemList) {
                        // Items without a name, code or centre coordinates cannot be placed or
                        // matched, so they are left out.
                        if(StringUtil.isEmpty(districtItem.getName()) || StringUtil.isEmpty(districtItem.getCode()) || districtItem.getCenterX() == null || districtItem.getCenterY() == null){
                            continue;
                        }
                        DistrictCountResult countResult = new DistrictCountResult();
                        countResult.gid = districtItem.getId();
                        countResult.type = appCatalogNode.getNodeName();
                        countResult.startLevel = aggregationLevel.getStartLevel();
                        countResult.endLevel = aggregationLevel.getEndLevel();
                        countResult.lon = districtItem.getCenterX();
                        countResult.lat = districtItem.getCenterY();
                        countResult.xzqmc = districtItem.getName();
                        countResult.xzqdm = districtItem.getCode();

                        // Trailing '00' pairs are stripped to get the prefix shared by
                        // sub-district codes. '110000' becomes '11' and '110100' becomes '1101',
                        // so a province sums every row whose code starts with '11'.
                        String shortXzqdm = countResult.xzqdm;
                        while (shortXzqdm.endsWith("00")){
                            shortXzqdm = shortXzqdm.substring(0,shortXzqdm.length()-2);
                        }
                        int count = 0;
                        for (Map<String,Object> data : dataCountResult){
                            if(data.get("xzqdm")!=null && data.get("xzqdm").toString().startsWith(shortXzqdm)){
                                // f_sum comes back as whatever numeric type the database returns,
                                // so it is read through its string form.
                                count += Integer.parseInt(data.get("f_sum").toString());
                            }
                        }
                        countResult.f_sum = count;
                        districtCountResults.add(countResult);
                    }
                }catch (Exception exception){
                    log.error("行政区聚合查询失败", exception);
                }
                if(disWorkspace != null){
                    disWorkspace.close();
                }
            }
            // The list is stored only once it is filled, so a query never reads it half-built. If an
            // earlier step throws, the entry is left as it was.
            nodeDistrictAggMap.put(appCatalogNode.getId(), districtCountResults);
        }catch (Exception exception){
            log.error("聚合查询失败", exception);
        }finally {
            // The finally block closes the workspace on every path, including the early returns
            // above.
            if(workspace != null){
                workspace.close();
            }
        }
    }

    /**
     * 聚合查询
     * @param nodeId
     * @param x
     * @param y
     * @param level
     * @return
     */
    public List<JSONObject> query(String nodeId, Integer x,Integer y,Integer level){
        List<JSONObject> featureGeoJsonResults = new ArrayList<>();
        try{
            // The check is repeated inside the synchronized loader, so concurrent first requests
            // for a node usually load it once. If loading stores nothing, every later query loads
            // again.
            if(!nodeDistrictAggMap.containsKey(nodeId)){
                aggregation(nodeId);
            }
            int row = y;
            int col = x;
            // Level n uses square cells 360/2^n degrees wide, counted from longitude -180 and, for
            // rows, downward from latitude 90. For level 2, x=1, y=0: the width is 90, giving
            // longitude -90..0 and latitude 0..90.
            double rowInterval = 360 / Math.pow(2.0D, level.intValue());
            double colInterval = rowInterval;
            double xmin = col * colInterval - 180.0D;
            double xmax = xmin + colInterval;
            double ymin = 90.0D - (row + 1) * rowInterval;
            double ymax = ymin + rowInterval;
            // Bounds are inclusive on all sides, so a centre lying exactly on a tile edge is
            // returned for both neighbouring tiles. If no entry was stored for the node, null is
            // passed here; any exception is logged and the list built so far is returned.
            List<DistrictCountResult> results = ListUtil.findAll(nodeDistrictAggMap.get(nodeId),
                    n-> n.startLevel <= level && n.endLevel >= level && n.lon >= xmin && n.lon <= xmax && n.lat >= ymin && n.lat <= ymax);
            for (DistrictCountResult result : results){
                // Each point becomes a GeoJSON Feature with [lon, lat] coordinates and the
                // aggregate fields as properties.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "Feature");
                JSONObject jsonGeo = new JSONObject();
                jsonGeo.put("type", "Point");
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(result.lon);
                jsonArray.add(result.lat);
                jsonGeo.put("coordinates",jsonArray);
                jsonObject.put("geometry",jsonGeo);
                JSONObject jsonProperties = new JSONObject();
                jsonProperties.put("gid",result.gid);
                jsonProperties.put("type",result.type);
                jsonProperties.put("lon",result.lon);
                jsonProperties.put("lat",result.lat);
                jsonProperties.put("xzqmc",result.xzqmc);
                jsonProperties.put("xzqdm",result.xzqdm);
                jsonProperties.put("f_sum",result.f_sum);
                jsonObject.put("properties",jsonProperties);
                featureGeoJsonResults.add(jsonObject);
            }
        }catch (Exception exception){
            log.error("聚合查询失败", exception);
        }
        return featureGeoJsonResults;
    }

    /**
     * 聚合查询
     * @param nodeId
     */
    private synchronized void aggregation(String nodeId) {
        // Checked again under the lock, because another thread may have filled the entry between
        // the caller's check and acquiring the lock.
        if(nodeDistrictAggMap.containsKey(nodeId)){
            return;
        }
        System.out.println("读取");
        AppCatalogNode appCatalogNode = appCatalogNodeDao.selectByPrimaryKey(nodeId);
        // An unknown node id fails here with IllegalArgumentException, which query catches and
        // logs.
        Assert.notNull(appCatalogNode, "目录节点不存在！");
        aggregation(appCatalogNode);
    }
}
