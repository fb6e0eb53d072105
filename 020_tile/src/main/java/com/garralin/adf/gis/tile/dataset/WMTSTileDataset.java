/*
 * Fetches tiles from a WMTS service over HTTP by level, row and column. Writing, deleting and
 * metadata updates throw, and the write-session hooks do nothing. The constructor builds a request
 * URL template once from the data source's connection string, the layer name, the style, the data
 * source's default tile matrix set and the format. getTile(level,row,col) fills the template,
 * sends a GET through the shared HttpUtil client with 5-second timeouts, and returns null for any
 * non-200 status, missing body or exception. Tiles are keyed as row_col_level, and getTile(String)
 * parses that form back into a call.
 */
package com.garralin.adf.gis.tile.dataset;

import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.meta.LODInfo;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.wmts.HttpUtil;
import com.garralin.adf.gis.tile.wmts.WMTSTileDataSource;
import com.garralin.adf.gis.tile.wmts.WMTSTileMeta;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WMTS瓦片数据集，只支持按行列号下载瓦片
 * 不支持写入、删除瓦片及更新元数据
 **/
public class WMTSTileDataset implements ITileDataset {
    private static final Logger logger = LoggerFactory.getLogger(WMTSTileDataset.class);

    private String name;
    private TileType tileType;

    private WMTSTileMeta tileMeta;
    private WMTSTileDataSource tileDataSource;

    /**
     * 用于实现瓦片下载的请求地址模板
     */
    private String urlTemplate;

    public WMTSTileDataset(WMTSTileDataSource tileDataSource, WMTSTileMeta tileMeta) {
        this.tileDataSource = tileDataSource;
        this.tileMeta = tileMeta;
        this.name = tileMeta.getName();
        this.tileType = tileMeta.getTileType();

        //1、获取默认存在的瓦片方案
        String tileMatrixSet = tileDataSource.getDefaultTileMatrixSet(tileMeta.getTileMatrixSets());

        //2、创建当前服务的瓦片路径模板
        urlTemplate = tileDataSource.getConnectionString();
        // Unless the connection string already ends with "?", the parameters are joined with "&",
        // which assumes the string already carries a query part.
        if(!urlTemplate.endsWith("?")){
            urlTemplate = urlTemplate + "&";
        }
        urlTemplate = urlTemplate + String.format("service=WMTS&request=GetTile&layer=%s&style=%s&tilematrixSet=%s&format=%s",name,tileMeta.getStyle(),tileMatrixSet,tileMeta.getDataFormat());
        // The three slots are filled in order by getTile as level, row, col, so level 5, row 3,
        // col 7 yields "&tilematrix=5&tilerow=3&tilecol=7"; the numeric level is used as the tile
        // matrix identifier.
        urlTemplate = urlTemplate + "&tilematrix=%s&tilerow=%s&tilecol=%s";
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getAliasName() {
        return this.name;
    }

    @Override
    public TileType getType() {
        return this.tileType;
    }

    @Override
    public ITileDataSource getDataSource() {
        return this.tileDataSource;
    }

    @Override
    public TileMeta getTileMeta() {
        return this.tileMeta;
    }

    @Override
    public boolean updateTileMeta(TileMeta newTileMeta) {
        throw new UnsupportedOperationException("不支持更新元数据");
    }

    @Override
    public List<Integer> getAllLevels() {
        //1、获取默认存在的瓦片方案
        String tileMatrixSet = tileDataSource.getDefaultTileMatrixSet(tileMeta.getTileMatrixSets());

        // The default matrix set is resolved again on each call, and the level list is that
        // schema's LOD level IDs in their stored order.
        TileSchema tileSchema = tileMeta.getTileMatrixSets().get(tileMatrixSet);
        List<LODInfo> lodInfoList = tileSchema.getLodInfos();

        return lodInfoList.stream().map(item ->{
            return item.getLevelID();
        }).collect(Collectors.toList());
    }

    @Override
    public Long getDataCount() {
        return null;
    }

    @Override
    public Long getDataSize() {
        return null;
    }

    /**
     * No request is made here, so every tile is reported as absent even when getTile could fetch
     * it.
     */
    @Override
    public boolean existTile(int level, int row, int col) {
        return false;
    }

    @Override
    public TileData getTile(int level, int row, int col) {
        String url = String.format(urlTemplate,level,row,col);
        CloseableHttpResponse response = null;
        try {
            HttpGet request = new HttpGet(url);
            // The same 5000 ms limit applies to opening the connection, leasing one from the
            // client's pool and waiting on socket reads.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setConnectionRequestTimeout(5000)
                    .setSocketTimeout(5000).build();
            request.setConfig(requestConfig);

            response = HttpUtil.httpclient.execute(request);
            int ret = response.getStatusLine().getStatusCode();
            // A non-200 reply is logged and yields null; the finally block still releases the
            // response.
            if(HttpStatus.SC_OK != ret){
                logger.error(String.format("%s获取瓦片时出错,状态码为%d",url,ret));
                return null;
            }

            HttpEntity entity = response.getEntity();
            if (entity == null) {
                return null;
            }
            byte[] data = EntityUtils.toByteArray(entity);
            if (data == null) {
                return null;
            }

            TileData tileData = new TileData();
            // Keys are row_col_level, e.g. row 3, col 7, level 5 gives "3_7_5", the form
            // getTile(String) expects.
            tileData.setKey(row + "_" + col + "_" + level);
            tileData.setLevel(level);
            tileData.setLevel(level);
            tileData.setCol(col);
            tileData.setRow(row);
            // The format is sniffed from the returned bytes rather than taken from the requested
            // format, since a server may answer with a different encoding.
            tileData.setFormat(detectImageFormat(data));
            tileData.setData(data);
            return tileData;
        }
        catch (Exception e) {
            logger.error(String.format("%s获取瓦片失败", url), e);
            return null;
        }
        finally {
            HttpUtil.closeResponse(response);
        }
    }

    @Override
    public TileData getTile(String key) {
        // For "3_7_5", index 2 is the level and indexes 0 and 1 are row and column. A key without
        // exactly three parts throws IllegalArgumentException, and non-numeric parts throw
        // NumberFormatException from parseInt.
        String[] tile = key.split("_");
        if(tile.length != 3){
            throw new IllegalArgumentException("key值不正确");
        }

        return getTile(Integer.parseInt(tile[2]),Integer.parseInt(tile[0]),Integer.parseInt(tile[1]));
    }

    @Override
    public boolean deleteTile(int level, int row, int col) {
        throw new UnsupportedOperationException("不支持删除瓦片");
    }

    @Override
    public boolean writeTile(TileData tileData, boolean overwrite) {
        throw new UnsupportedOperationException("不支持写瓦片");
    }

    /**
     * Writes are unsupported, so there is no session to open or commit.
     */
    @Override
    public void startWrite() {

    }

    @Override
    public void commitWrite(boolean success) {

    }

    /**
     * 获取图片格式
     */
    private String detectImageFormat(byte[] imageBytes) {
        // JPEG: FF D8
        if (imageBytes.length >= 2 &&
                imageBytes[0] == (byte) 0xFF &&
                imageBytes[1] == (byte) 0xD8) {
            // A leading FF D8 marks JPEG.
            return "jpg";
        }

        // WebP: 52 49 46 46 (RIFF)
        if (imageBytes.length >= 8 &&
                imageBytes[0] == (byte) 0x52 &&
                imageBytes[1] == (byte) 0x49 &&
                imageBytes[2] == (byte) 0x46 &&
                imageBytes[3] == (byte) 0x46) {
            // Only the four-byte RIFF header is checked, so any RIFF container is labelled webp.
            // Everything else, including an empty array, is reported as png.
            return "webp";
        }

        // 其他情况默认为PNG
        return "png";
    }
}
