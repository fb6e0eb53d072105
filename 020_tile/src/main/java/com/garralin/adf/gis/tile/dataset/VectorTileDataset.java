/*
 * Exposes one layer of a remote map server as a read-only tile dataset of type RasterTile. The
 * constructor builds a URL template once, and getTile fills in level, row and column and hands the
 * URL to the data source's requestTile. getTileMeta fetches the layer's serverInfo JSON on first
 * use, builds the tile schema from its bbox, origin and resolutions, and caches the result, so
 * setSrid has an effect only if called before that first successful fetch. Writing, deleting and
 * metadata updates throw, and count, size and existence queries answer without contacting the
 * server.
 */
package com.garralin.adf.gis.tile.dataset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.meta.LODInfo;
import com.garralin.adf.gis.tile.meta.SpatialReference;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.wmts.HttpUtil;
import com.garralin.adf.gis.tile.wmts.VectorTileDataSource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VectorTileDataset implements ITileDataset {
    private static final Logger logger = LoggerFactory.getLogger(VectorTileDataset.class);
    private String name;
    private String aliasName;
    private String defaultStyle;
    /**
     * Spatial reference id applied by getTileMeta; null or non-positive means CGCS2000.
     */
    private Integer srid;
    private TileType tileType;
    private TileMeta tileMeta;
    private VectorTileDataSource dataSource;
    /**
     * Template with three %d slots filled in the order level, row, col, sent as l, y and x.
     */
    private String tileUrlFormat;

    public VectorTileDataset(VectorTileDataSource tileDataSource, String name, String aliasName, String defaultStyle) {
        this.dataSource = tileDataSource;
        this.name = name;
        this.aliasName = aliasName;
        this.defaultStyle = defaultStyle;
        this.tileType = TileType.RasterTile;

        // The template becomes {mapServerUrl}/all/{encoded
        // name}/getMap?l=%d&y=%d&x=%d&tilesize=256&ratio=1, plus a URL-encoded styleId when a
        // non-empty style other than "_default__" is given.
        String mapServerUrl = tileDataSource.getMapServerUrl();
        tileUrlFormat = String.format("%s/all/%s/getMap?", mapServerUrl, HttpUtil.encodePathSegment(name));
        tileUrlFormat = tileUrlFormat + "l=%d&y=%d&x=%d&tilesize=256&ratio=1";
        if (defaultStyle != null && defaultStyle.length() > 0 && !defaultStyle.equals("_default__")) {
            tileUrlFormat = tileUrlFormat + "&styleId=" + URLEncoder.encode(defaultStyle, StandardCharsets.UTF_8);
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    @Override
    public TileType getType() {
        return tileType;
    }

    @Override
    public ITileDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public TileMeta getTileMeta() {
        // Cached after the first successful build; a failed fetch caches nothing, so the next call
        // tries again.
        if (tileMeta != null) {
            return tileMeta;
        }
        try {
            //单图层元数据：{mapServerUrl}/serverInfo/{name}.json
            String metaUrl = String.format("%s/serverInfo/%s.json", dataSource.getMapServerUrl(), HttpUtil.encodePathSegment(name));
            // Uses a ten-second timeout for HttpUtil.doGet; any failure here or in parsing, such
            // as a missing origin or grid, is rethrown as a RuntimeException naming the layer.
            String response = HttpUtil.doGet(metaUrl, 10000);
            JSONObject jsonObject = JSONObject.parseObject(response);
            String bbox = jsonObject.getString("bbox");
            JSONArray originArray = jsonObject.getJSONArray("origin");
            JSONObject grid = jsonObject.getJSONObject("grid");
            String version = jsonObject.getString("version");
            TileMeta tileMeta = new TileMeta();
            tileMeta.setName(name);
            tileMeta.setAliasName(aliasName);
            tileMeta.setTileType(this.tileType);
            tileMeta.setVersion(version);
            tileMeta.setDataFormat("PNG");
            if(bbox != null && !bbox.isEmpty()){
                // bbox is read as "xmin,ymin,xmax,ymax"; a missing or empty bbox leaves the extent
                // unset.
                String[] bboxArray = bbox.split(",");
                tileMeta.setXmin(Double.valueOf(bboxArray[0]));
                tileMeta.setYmin(Double.valueOf(bboxArray[1]));
                tileMeta.setXmax(Double.valueOf(bboxArray[2]));
                tileMeta.setYmax(Double.valueOf(bboxArray[3]));
            }
            //坐标系这里客户端服务输入
            TileSchema tileSchema = new TileSchema();

            if(srid != null && srid > 0){
                tileSchema.setSpatialReference(SpatialReference.fromSrid(srid));
            }//默认2000
            else {
                tileSchema.setSpatialReference(SpatialReference.CGCS2000);
            }
            tileSchema.setOriginX(originArray.getDouble(0));
            tileSchema.setOriginY(originArray.getDouble(1));
            tileSchema.setWidth(256);
            tileSchema.setHeight(256);

            grid.getInteger("beginLevel");
            String crsUnit = grid.getString("unit");
            double dpi = 96;
            JSONArray resolutions = grid.getJSONArray("resolutions");
            List<LODInfo> lodInfoList = new ArrayList<>();
            // Levels are numbered by position in the resolutions array, starting at 0.
            for (int level = 0; level < resolutions.size(); level++) {
                LODInfo lodInfo = new LODInfo();
                lodInfo.setLevelID(level);
                lodInfo.setResolution(resolutions.getDouble(level));

                double scaleDenominator = 0;
                // Worked example: a resolution of 1 metre per pixel gives 1 × 96 / 0.0254000508 ≈
                // 3779.5; in degree units 0.0001 first becomes about 11.12 metres, giving about
                // 42026.
                if ("degree".equalsIgnoreCase(crsUnit)) {
                    // 经纬度单位先按每度米数换算为米
                    scaleDenominator = lodInfo.getResolution() * 111194.872221777 * dpi / 0.0254000508;
                } else {
                    // 比例尺分母 = 分辨率（米） * dpi / 每英寸米数
                    scaleDenominator = lodInfo.getResolution() * dpi / 0.0254000508;
                }
                lodInfo.setScale(scaleDenominator);
                lodInfoList.add(lodInfo);
            }
            tileSchema.setLodInfos(lodInfoList);
            tileMeta.setTileSchema(tileSchema);
            // With n resolutions the levels are 0..n-1, so startLevel is 0 and endLevel is n-1;
            // with none, the levels and range stay unset.
            if (tileMeta.getTileSchema().getLodInfos().size() > 0) {
                List<Integer> levels = tileMeta.getTileSchema().getLodInfos().stream()
                    .map(LODInfo::getLevelID) // 提取 levelID
                    .collect(Collectors.toList()); // 收集为列表
                tileMeta.setStartLevel(levels.get(0));
                tileMeta.setEndLevel(levels.get(levels.size() - 1));
                tileMeta.setLevels(levels);
            }
            this.tileMeta = tileMeta;
            return this.tileMeta;
        }catch (Exception e){
            throw new RuntimeException(name + " 元数据读取失败", e);
        }
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }

    @Override
    public boolean updateTileMeta(TileMeta newTileMeta) {
        throw new UnsupportedOperationException("不支持更新元数据");
    }

    @Override
    public List<Integer> getAllLevels() {
        // Goes through getTileMeta, so the first call may trigger the HTTP fetch and may throw.
        return getTileMeta().getTileSchema().getLodInfos().stream()
            .map(LODInfo::getLevelID) // 提取 levelID
            .collect(Collectors.toList()); // 收集为列表
    }

    @Override
    public Long getDataCount() {
        return null;
    }

    @Override
    public Long getDataSize() {
        return null;
    }

    @Override
    public boolean existTile(int level, int row, int col) {
        // Answers false without asking the server.
        return false;
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        // For level 3, row 5, col 12 the URL ends in l=3&y=5&x=12.
        String url = String.format(this.tileUrlFormat, level, row, col);
        return dataSource.requestTile(url,level, row, col);
    }

    @Override
    public TileData getTile(String key) {
        // Keys follow row_col_level, so "5_12_3" requests level 3, row 5, col 12. A key without
        // exactly three parts throws IllegalArgumentException, and non-numeric parts throw
        // NumberFormatException.
        String[] keyArray = key.split("_");
        if (keyArray.length != 3) {
            throw new IllegalArgumentException("key值不正确");
        }
        //客户端服务key格式为 row col level
        int row = Integer.parseInt(keyArray[0]);
        int col = Integer.parseInt(keyArray[1]);
        int level = Integer.parseInt(keyArray[2]);
        return getTile(level, row, col);
    }

    @Override
    public boolean deleteTile(int level, int row, int col) {
        throw new UnsupportedOperationException("不支持删除瓦片");
    }

    @Override
    public boolean writeTile(TileData tileData, boolean replace) {
        throw new UnsupportedOperationException("不支持写瓦片");
    }

    @Override
    public void startWrite() {

    }

    @Override
    public void commitWrite(boolean close) {

    }
}
