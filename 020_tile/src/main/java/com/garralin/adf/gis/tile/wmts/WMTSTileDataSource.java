/*
 * Reads an OGC WMTS GetCapabilities document and turns each layer into a WMTSTileDataset. The
 * constructor normalises the service URL so getCapabilitiesUrl can append the request parameters.
 * connect, getDatasets and getDataset each fetch the document anew through HttpUtil. parseLayer
 * gathers the operation URLs and the layer's title, identifier, style, format and bounds. It
 * builds one TileSchema per linked tile matrix set, deriving each level's resolution and the
 * origin's axis order from the set's CRS, and getDefaultTileMatrixSet picks which schema becomes
 * the layer's main one.
 */
package com.garralin.adf.gis.tile.wmts;

import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.basic.util.XmlUtil;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.dataset.WMTSTileDataset;
import com.garralin.adf.gis.tile.meta.LODInfo;
import com.garralin.adf.gis.tile.meta.SpatialReference;
import com.garralin.adf.gis.tile.meta.TileSchema;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WMTSTileDataSource implements ITileDataSource {
    private final static Logger logger = LoggerFactory.getLogger(WMTSTileDataSource.class);

    private final String connectionString;

    public WMTSTileDataSource(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (url.endsWith("&")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.contains("?")) {
            url += "?";
        }

        this.connectionString = url;
    }

    @Override
    public String getConnectionString() {
        return connectionString;
    }

    @Override
    public boolean connect() {
        // The response is discarded; the call only checks that the service answers with HTTP 200,
        // and any other outcome throws instead of returning false.
        HttpUtil.doGet(getCapabilitiesUrl(),10000);
        return true;
    }

    @Override
    public void close() {

    }

    @Override
    public List<ITileDataset> getDatasets() {
        // Fetched outside the try, so HTTP failures propagate unwrapped while XML parsing errors
        // are wrapped with the service URL.
        String content = HttpUtil.doGet(getCapabilitiesUrl(),10000);
        try {
            List<ITileDataset> results = new ArrayList<>();
            Document doc = XmlUtil.readDocumentFromStr(content);
            Element root = (Element) doc.getElementsByTagName("Contents").item(0);
            // getElementsByTagName matches Layer elements at any depth under the first Contents
            // element, in document order.
            NodeList layers = root.getElementsByTagName("Layer");
            for (int i = 0; i < layers.getLength(); i++) {
                Element layerEle = (Element) layers.item(i);
                WMTSTileDataset mapTileDataset = parseLayer(doc, layerEle);
                if (mapTileDataset != null) {
                    results.add(mapTileDataset);
                }
            }
            return results;
        } catch (Exception e) {
            throw new RuntimeException(connectionString + "元数据解析失败", e);
        }
    }

    @Override
    public List<ITileDataset> getDatasets(TileType... eTypes) {
        return getDatasets();
    }

    @Override
    public ITileDataset getDataset(String name) {
        String content = HttpUtil.doGet(getCapabilitiesUrl(),10000);
        try {
            Document doc = XmlUtil.readDocumentFromStr(content);
            Element contentEle = (Element) doc.getElementsByTagName("Contents").item(0);
            NodeList layers = contentEle.getElementsByTagName("Layer");
            for (int i = 0; i < layers.getLength(); i++) {
                Element layerEle = (Element) layers.item(i);
                WMTSTileDataset mapTileDataset = parseLayer(doc, layerEle);
                // Each layer is fully parsed before its name is compared ignoring case; the first
                // match is returned, and null once every layer has failed to match.
                if (mapTileDataset != null && mapTileDataset.getName().equalsIgnoreCase(name)) {
                    return mapTileDataset;
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(connectionString + "元数据解析失败", e);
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

    private String getCapabilitiesUrl() {
        if(connectionString.endsWith("?")){
            return connectionString + "SERVICE=WMTS&REQUEST=GetCapabilities";
        }
        else {
            return connectionString + "&SERVICE=WMTS&REQUEST=GetCapabilities";
        }
    }

    private WMTSTileDataset parseLayer(Document doc, Element layerEle) {
        WMTSTileMeta metaData = new WMTSTileMeta();
        //解析操作请求地址
        NodeList operations = XmlUtil.findNodeList(doc, "/Capabilities/OperationsMetadata/Operation");
        if (operations != null) {
            for (int i = 0; i < operations.getLength(); i++) {
                Element operation = (Element) operations.item(i);
                String operName = operation.getAttribute("name");
                Element httpNode = (Element) XmlUtil.findfirstNode(operation, "DCP/HTTP/Get");
                if (httpNode != null) {
                    String url = httpNode.getAttribute("xlink:href");
                    if (operName.equals("GetCapabilities")) {
                        metaData.setGetCapabilitiesUrl(url);
                    } else if (operName.equals("GetTile")) {
                        metaData.setGetTileUrl(url);
                    }
                }
            }
        }

        String layerName = XmlUtil.findfirstNodeStringValue(layerEle, "Title");
        String identifier = XmlUtil.findfirstNodeStringValue(layerEle, "Identifier");
        String style = XmlUtil.findfirstNodeStringValue(layerEle, "Style/Identifier");
        String format = XmlUtil.findfirstNodeStringValue(layerEle, "Format");

        //解析图层范围
        Double xmin = null, ymin = null, xmax = null, ymax = null;
        // The WGS84 box is preferred. Its corners are space-separated "x y" pairs, so LowerCorner
        // "-180 -90" gives xmin -180 and ymin -90. A malformed or missing corner is logged and
        // leaves the bounds not yet parsed as null.
        Node boundNode = XmlUtil.findfirstNode(layerEle, "WGS84BoundingBox");
        if (boundNode == null) {
            boundNode = XmlUtil.findfirstNode(layerEle, "BoundingBox");
        }
        if (boundNode != null) {
            try {
                String lower = XmlUtil.findfirstNodeStringValue(boundNode, "LowerCorner");
                String upper = XmlUtil.findfirstNodeStringValue(boundNode, "UpperCorner");
                xmin = Double.valueOf(lower.split(" ")[0]);
                ymin = Double.valueOf(lower.split(" ")[1]);
                xmax = Double.valueOf(upper.split(" ")[0]);
                ymax = Double.valueOf(upper.split(" ")[1]);
            } catch (Exception ex) {
                logger.error(connectionString + "图层范围读取异常", ex);
            }
        }

        //需要解析的TileMatrixSet
        List<String> tileMatrixSetIds = new ArrayList<>();
        // Only matrix sets named by this layer's TileMatrixSetLink entries are turned into schemas
        // below.
        NodeList tileMatricesLinkEles = XmlUtil.findNodeList(layerEle, "TileMatrixSetLink/TileMatrixSet");
        for (int i = 0; i < tileMatricesLinkEles.getLength(); i++) {
            tileMatrixSetIds.add(tileMatricesLinkEles.item(i).getTextContent());
        }

        // Dots per inch, used only in the guobiao scale-to-resolution conversion.
        double wmtsStandartDPI = 96;
        //解析空间参考和tilematix元数据
        Map<String, TileSchema> tileMatrixSets = new LinkedHashMap<>();
        //获取所有tileMatrixSet
        NodeList tileMatrixSetEles = XmlUtil.findNodeList(doc, "Capabilities/Contents/TileMatrixSet");
        // Schemas are keyed by identifier in document order, which getDefaultTileMatrixSet relies
        // on when no guobiao set exists.
        for (int i = 0; i < tileMatrixSetEles.getLength(); i++) {
            Element tileMatrixSetEle = (Element) tileMatrixSetEles.item(i);
            String tileMatrixSetIdentifier = XmlUtil.findfirstNodeStringValue(tileMatrixSetEle, "Identifier");
            String srsName = XmlUtil.findfirstNodeStringValue(tileMatrixSetEle, "SupportedCRS");

            if (!tileMatrixSetIds.contains(tileMatrixSetIdentifier)) {
                continue;
            }

            SpatialReference spatialReference = null;
            boolean isIso = false;
            try {
                // SupportedCRS is split on "::", so "urn:ogc:def:crs:EPSG::4326" yields wkid 4326.
                // isIso marks sets whose TopLeftCorner is read latitude-first: WebMercator gives
                // false, any other known reference true, and an unknown wkid true when it is
                // geographic or cannot be resolved. A parse failure is logged and leaves isIso
                // false.
                int wkid = Integer.valueOf(srsName.split("::")[1]);
                spatialReference = SpatialReference.fromSrid(wkid);
                if (spatialReference == null) {
                    ISpatialReferenceSystem sr = SpatialReferenceSystemFunc.createSpatialReference(wkid);
                    if (sr != null) {
                        spatialReference = new SpatialReference(wkid, sr.getWkt());
                        if (sr.getType() == SpatialReferenceSystemType.Geographic) {
                            isIso = true;
                        }
                    } else {
                        isIso = true;
                    }
                } else if (spatialReference == SpatialReference.WGS84WebMercator) {
                    isIso = false;
                } else {
                    isIso = true;
                }
            } catch (Exception ex) {
                logger.error(connectionString + "\n" + srsName + "解析空间参考异常");
            }

            // Defaults apply when a matrix omits its corner or size. After the loop, x, y,
            // tileWidth and tileHeight hold the last TileMatrix's values, and those become the
            // schema's origin and tile size.
            String upperLeft = "90.0 -180.0";
            double x = -180.0, y = 90.0;

            Integer tileWidth = 256;
            Integer tileHeight = 256;
            NodeList tileMatrixEles = tileMatrixSetEle.getElementsByTagName("TileMatrix");
            List<LODInfo> lodInfos = new ArrayList<>();
            for (int j = 0; j < tileMatrixEles.getLength(); j++) {
                Element tileMatrixEle = (Element) tileMatrixEles.item(j);
                Integer levelId = XmlUtil.findfirstNodeIntValue(tileMatrixEle, "Identifier");
                Double scaleDenominator = XmlUtil.findfirstNodeDoubleValue(tileMatrixEle, "ScaleDenominator");
                upperLeft = XmlUtil.findfirstNodeStringValue(tileMatrixEle, "TopLeftCorner");
                tileWidth = XmlUtil.findfirstNodeIntValue(tileMatrixEle, "TileWidth");
                tileHeight = XmlUtil.findfirstNodeIntValue(tileMatrixEle, "TileHeight");
                Integer matrixHeight = XmlUtil.findfirstNodeIntValue(tileMatrixEle, "MatrixHeight");

                // A missing identifier falls back to the 1-based position, so the third matrix
                // becomes level 3. A missing MatrixHeight then defaults to 2 to the power of the
                // level, which is 8 for level 3.
                if (levelId == null) {
                    levelId = j + 1;
                }

                if (upperLeft == null || upperLeft.isEmpty()) {
                    upperLeft = "90.0 -180.0";
                }
                if (tileWidth == null || tileWidth == 0) {
                    tileWidth = 256;
                }
                if (tileHeight == null || tileHeight == 0) {
                    tileHeight = 256;
                }
                if (matrixHeight == null || matrixHeight == 0) {
                    matrixHeight = (int) Math.pow(2, levelId);
                }
                // The first token goes to y and the second to x, so the default "90.0 -180.0"
                // gives y 90 and x -180; a corner with fewer than two tokens keeps the previous
                // values.
                String[] upperLeftArr = upperLeft.trim().split(" ");
                if (upperLeftArr.length >= 2) {
                    y = Double.parseDouble(upperLeftArr[0]);
                    x = Double.parseDouble(upperLeftArr[1]);
                }

                // Default resolution spreads twice |y| over all pixel rows: y 90, 256-pixel tiles
                // and a matrix height of 2 give 180 / 256 / 2 = 0.3515625 units per pixel.
                double resolution = 2.0 * Math.abs(y) / tileHeight / matrixHeight;
                // For a set named guobiao, the scale denominator is used instead, at 0.0254 meters
                // per inch over 96 DPI. Scale 1000000 then gives about 264.58 meters per pixel for
                // a non-ISO set.
                if (tileMatrixSetIdentifier.equalsIgnoreCase("guobiao")) {
                    if (isIso) {
                        // 按每度的米数换算为度
                        resolution = scaleDenominator * 0.0254 / wmtsStandartDPI / 111319.49079327358;
                    } else {
                        resolution = scaleDenominator * 0.0254 / wmtsStandartDPI;
                    }
                }

                LODInfo levelInfo = new LODInfo();
                levelInfo.setLevelID(levelId);
                levelInfo.setScale(scaleDenominator);
                levelInfo.setResolution(resolution);
                lodInfos.add(levelInfo);
            }

            TileSchema tileSchema = new TileSchema();
            tileSchema.setLodInfos(lodInfos);
            tileSchema.setWidth(tileWidth);
            tileSchema.setHeight(tileHeight);
            tileSchema.setSpatialReference(spatialReference);
            // Non-ISO sets swap the pair back, so the first TopLeftCorner token becomes originX;
            // "-20037508.34 20037508.34" yields originX -20037508.34.
            if (isIso) {
                tileSchema.setOriginX(x);
                tileSchema.setOriginY(y);
            } else {
                tileSchema.setOriginX(y);
                tileSchema.setOriginY(x);
            }
            tileMatrixSets.put(tileMatrixSetIdentifier, tileSchema);
        }

        metaData.setName(identifier);
        metaData.setAliasName(layerName);
        metaData.setStyle(style);
        metaData.setDataFormat(format);
        metaData.setTileType(TileType.RasterTile);
        metaData.setXmin(xmin);
        metaData.setYmin(ymin);
        metaData.setXmax(xmax);
        metaData.setYmax(ymax);
        metaData.setTileMatrixSets(tileMatrixSets);
        // The default schema becomes the layer's main schema, and its levels, in document order,
        // give the start level, the end level and the level list.
        metaData.setTileSchema(tileMatrixSets.get(getDefaultTileMatrixSet(tileMatrixSets)));
        if (metaData.getTileSchema().getLodInfos().size() > 0) {
            List<Integer> levels = metaData.getTileSchema().getLodInfos().stream().map(t -> t.getLevelID()).collect(Collectors.toList());
            metaData.setStartLevel(levels.get(0));
            metaData.setEndLevel(levels.get(levels.size() - 1));
            metaData.setLevels(levels);
        }

        return new WMTSTileDataset(this, metaData);
    }

    /**
     * Prefers a key equal to guobiao, ignoring case, and otherwise takes the first key in
     * iteration order, which is document order for the LinkedHashMap from parseLayer. An empty map
     * makes get() throw NoSuchElementException, so a layer linking to no listed set fails its
     * parse.
     */
    public String getDefaultTileMatrixSet(Map<String, TileSchema> tileMatrixSets){
        String defaultId = null;
        for (Map.Entry<String,TileSchema> item:tileMatrixSets.entrySet()) {
            if(item.getKey().equalsIgnoreCase("guobiao")){
                defaultId = item.getKey();
                break;
            }
        }
        if(defaultId == null){
            defaultId = tileMatrixSets.keySet().stream().findFirst().get();
        }
        return defaultId;
    }
}
