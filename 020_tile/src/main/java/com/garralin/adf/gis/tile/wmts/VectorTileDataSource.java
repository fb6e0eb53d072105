/*
 * Adapts a vector map service's JSON HTTP API to the tile data source interface. The root URL
 * serves the dataset list and dataset details. It also serves a dictionary whose MapServerUrl
 * entry is the host for tile images. connect fetches that host and stores it, and getTile builds
 * its request URLs from it, so connect has to run first. Listing and lookup turn each JSON data
 * item into a VectorTileDataset through toDataset, while tiles are fetched by requestTile on the
 * shared HttpUtil client.
 */
package com.garralin.adf.gis.tile.wmts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.dataset.VectorTileDataset;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorTileDataSource implements ITileDataSource {
    private final static Logger logger = LoggerFactory.getLogger(VectorTileDataSource.class);

    private final String connectionString;
    /**
     * Null until connect runs; once it is non-empty, fetchMapServerUrl returns it without another
     * request.
     */
    private String mapServerUrl;

    public VectorTileDataSource(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.connectionString = url;
    }

    public String getMapServerUrl() {
        return mapServerUrl;
    }

    @Override
    public String getConnectionString() {
        return connectionString;
    }

    @Override
    public boolean connect() {
        // Returns false only for a null or empty URL; a failed request or a non-OK status throws
        // out of fetchMapServerUrl instead.
        mapServerUrl = fetchMapServerUrl();
        if (mapServerUrl != null && mapServerUrl.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() {

    }

    @Override
    public List<ITileDataset> getDatasets() {
        try {
            List<ITileDataset> results = new ArrayList<>();
            // One request for page 0 with up to 10000 rows; no further pages are fetched.
            String url = String.format("%s/service/vector/list.do?pageIndex=%d&rows=%d", connectionString,0,10000);
            logger.info(url);
            String webContent = HttpUtil.doGet(url,10000);
            JSONObject json = JSONObject.parseObject(webContent);
            // Any failure, whether a non-OK status, an unparsable body or a failed HTTP call,
            // reaches the catch below and is rethrown with the root URL in the message.
            if (!"OK".equalsIgnoreCase(json.getString("status"))) {
                throw new RuntimeException(json.getString("message"));
            }
            JSONArray dataArray = json.getJSONArray("data");

            if(dataArray == null) {
                return results;
            }
            int len = dataArray.size();
            for (int i = 0; i < len; i++) {
                JSONObject item = dataArray.getJSONObject(i);
                results.add(toDataset(item));
            }
            return results;
        } catch (Exception e) {
            throw new RuntimeException(connectionString + "服务列表读取失败", e);
        }
    }

    @Override
    public List<ITileDataset> getDatasets(TileType... eTypes) {
        // The type filter is ignored and every dataset is returned.
        return getDatasets();
    }

    @Override
    public ITileDataset getDataset(String name) {
        try {
            JSONObject json = JSONObject.parseObject(HttpUtil.doGet(String.format("%s/service/vector/detail.do?serviceName=%s",connectionString,URLEncoder.encode(name, "UTF-8")),10000));
            // Unlike getDatasets, a non-OK status here is logged and yields null, while transport
            // or parse errors still throw.
            if (!"OK".equalsIgnoreCase(json.getString("status"))) {
                logger.warn(name + "获取服务详情失败!"+json.getString("message"));
                return null;
            }
            JSONObject item = json.getJSONObject("data");
            // 地图基本信息
            return toDataset(item);
        } catch (Exception e) {
            throw new RuntimeException(connectionString + "服务解析失败",e);
        }
    }

    @Override
    public ITileDataset createDataset(TileMeta tileMeta) {
        throw new UnsupportedOperationException("不支持创建瓦片数据集");
    }

    @Override
    public void deleteDataset(String name) {
        throw new UnsupportedOperationException("不支持删除瓦片数据集");
    }

    /**
     * Maps capability to a path and endpoint, with null or empty meaning "all": mapImg uses
     * vmap/getMap, labelImg uses label/getImg, all uses all/getMap, and anything else throws. For
     * service "roads", mapImg, level 3, row 2 and col 5 the URL is
     * {mapServerUrl}/vmap/roads/getMap?l=3&y=2&x=5. The styleId and each parameter entry are then
     * appended, URL-encoded.
     */
    @SneakyThrows
    public TileData getTile(String serviceName, int level, int row, int col, String styleId,String capability,Map<String, String> parameters) {
        try {
            //all 全部，mapImg只有地图，labelImg只有标注
            if (capability == null || capability.isEmpty()) {
                capability = "all";
            }
            String urlTemplate = null;
            // The service name sits in the path, so spaces become %20, while the query values
            // below go through URLEncoder and get + for spaces.
            serviceName = HttpUtil.encodePathSegment(serviceName);
            if (capability.equals("mapImg")) {
                urlTemplate = String.format("%s/vmap/%s/getMap?",mapServerUrl,serviceName);
            }else if (capability.equals("labelImg")){
                urlTemplate = String.format("%s/label/%s/getImg?",mapServerUrl,serviceName);
            }else if(capability.equals("all")){
                urlTemplate = String.format("%s/all/%s/getMap?",mapServerUrl,serviceName);
            }else{
                throw new RuntimeException("不支持的服务能力："+capability);
            }
            // Row is sent as y and column as x.
            urlTemplate += String.format("l=%d&y=%d&x=%d", level, row, col);
            if(styleId != null && styleId.length() > 0) {
                urlTemplate+="&styleId="+URLEncoder.encode(styleId, "UTF-8");
            }
            if(parameters != null) {
                for(Map.Entry<String,String> item:parameters.entrySet()) {
                   String key = URLEncoder.encode(item.getKey(), "UTF-8");
                    String val = URLEncoder.encode(item.getValue(),"UTF-8");
                    urlTemplate += "&"+key+"="+val;
                }
            }
            // Errors while building the URL propagate, but requestTile itself returns null rather
            // than throwing.
            return requestTile(urlTemplate,level,row,col);
        }
        catch (Throwable e){
            throw e;
        }
    }

    /**
     * Uses its own 5-second connect, pool-wait and socket timeouts. Only a 200 with a non-empty
     * body yields a tile. A 204, any other status and any exception all return null, the last two
     * after logging, so callers see a missing tile and a failed one alike.
     */
    public TileData requestTile(String url, int level, int row, int col) {
        CloseableHttpResponse response = null;
        try {
            HttpGet httpget = new HttpGet(url);
            httpget.setConfig(RequestConfig
                    .custom()
                    .setConnectTimeout(5000)
                    .setConnectionRequestTimeout(5000)
                    .setSocketTimeout(5000)
                    .build());
            response = HttpUtil.httpclient.execute(httpget);
            int resultCode = response.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == resultCode) {
                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    return null;
                }
                byte[] data = EntityUtils.toByteArray(entity);
                if (data == null || data.length == 0) {
                    return null;
                }

                TileData tile = new TileData();
                // Key is row_col_level, e.g. row 2, col 5, level 3 gives "2_5_3".
                tile.setKey(row + "_" + col + "_" + level);
                tile.setLevel(level);
                tile.setLevel(level);
                tile.setCol(col);
                tile.setRow(row);
                // Format is set to png whatever content type the server sends.
                tile.setFormat("png");
                tile.setData(data);
                return tile;
            } else if (HttpStatus.SC_NO_CONTENT == resultCode) {
                return null;
            } else {
                logger.error(String.format("%s获取瓦片时出错,状态码为%d", url, resultCode));
                return null;
            }
        } catch (Exception e) {
            logger.error(String.format("%s获取瓦片失败", url), e);
            return null;
        } finally {
            HttpUtil.closeResponse(response);
        }
    }

    private String fetchMapServerUrl() {
        if (mapServerUrl == null || mapServerUrl.length() == 0) {
            String webContent = HttpUtil.doGet(String.format("%s/dictionary.do", connectionString),10000);
            JSONObject webJson = JSONObject.parseObject(webContent);
            if (!"OK".equalsIgnoreCase(webJson.getString("status"))) {
                throw new RuntimeException("读取服务预览地址失败!"+webJson.getString("message"));
            }

            // The data field holds the dictionary as a JSON string that needs a second parse; a
            // missing field is replaced by an empty string first.
            JSONObject dicObj = JSONObject.parseObject(webJson.getString("data") == null ? "" : webJson.getString("data"));
            if (dicObj != null) {
                mapServerUrl = dicObj.getString("MapServerUrl");
            } else {
                // Nothing is cached on this path, so the next connect asks the service again.
                return "";
            }

        }
        return mapServerUrl;
    }

    private VectorTileDataset toDataset(JSONObject item) {
        String name = item.getString("name");
        String aliasName = item.getString("alias");
        String defaultStyle = item.getString("defaultstyle");
        // Kept as Integer, so a missing srid key stays null.
        Integer srid = item.getInteger("srid");

        VectorTileDataset dataset = new VectorTileDataset(this, name, aliasName, defaultStyle);
        dataset.setSrid(srid);
        return dataset;
    }
}
