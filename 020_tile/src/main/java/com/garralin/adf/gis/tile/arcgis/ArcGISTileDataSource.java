/*
 * Exposes one ArcGIS-style cache directory as a tile data source holding a single raster dataset.
 * Reading parses conf.xml (tile grid, levels, image and storage settings) and, if present,
 * conf.cdi (extent) into an ArcGISTileMeta. openStorage then wraps that metadata in a
 * TileAccessBase for Exploded storage or a BundleTileStorage otherwise. Writing goes the other
 * way: createDataset fills in defaults, and updateTileMeta builds both XML documents and writes
 * them after creating _alllayers. No metadata is kept between calls; getDataset rereads the files
 * each time.
 */
package com.garralin.adf.gis.tile.arcgis;

import com.garralin.adf.gis.basic.util.XmlUtil;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.dataset.BundleTileStorage;
import com.garralin.adf.gis.tile.dataset.TileAccessBase;
import com.garralin.adf.gis.tile.meta.LODInfo;
import com.garralin.adf.gis.tile.meta.SpatialReference;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.meta.YAxis;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ArcGIS瓦片缓存目录（含 conf.xml、conf.cdi 和 _alllayers）作为瓦片数据源，目录即唯一的数据集
 */
public class ArcGISTileDataSource implements ITileDataSource {
    /**
     * Used only by updateTileMeta, which logs a failure and returns false instead of throwing.
     */
    private static final Logger log = LoggerFactory.getLogger(ArcGISTileDataSource.class);

    private static final String CONF_XML = "conf.xml";
    private static final String CONF_CDI = "conf.cdi";
    private static final String LAYERS_DIR = "_alllayers";

    /**
     * 缓存目录
     */
    private final File cacheDir;

    /**
     * Only stores the path; nothing is checked or read until connect or getDataset, so a missing
     * directory is accepted here.
     */
    public ArcGISTileDataSource(String path) {
        this.cacheDir = new File(path);
    }

    @Override
    public String getConnectionString() {
        return cacheDir.getPath();
    }

    @Override
    public boolean connect() {
        // True only when the path is an existing directory; conf.xml isn't checked, so getDataset
        // can still return null after a successful connect.
        return cacheDir.isDirectory();
    }

    /**
     * Nothing to release, since no file handles are held between calls.
     */
    @Override
    public void close() {
    }

    @Override
    public List<ITileDataset> getDatasets() {
        // The list has zero or one entry; if conf.xml exists but can't be read, the exception from
        // getDataset propagates instead of giving an empty list.
        List<ITileDataset> datasets = new ArrayList<>();
        ITileDataset dataset = getDataset(null);
        if (dataset != null) {
            datasets.add(dataset);
        }
        return datasets;
    }

    @Override
    public List<ITileDataset> getDatasets(TileType... eTypes) {
        // A null or empty type array keeps the dataset; otherwise its type must appear in the
        // array.
        return getDatasets().stream()
                .filter(d -> eTypes == null || eTypes.length == 0 || Arrays.asList(eTypes).contains(d.getType()))
                .collect(Collectors.toList());
    }

    /**
     * 目录中只有一个数据集，名称不参与查找；没有 conf.xml 时为null
     */
    @Override
    public ITileDataset getDataset(String name) {
        // The name argument is ignored, since the directory is the only dataset.
        File confFile = new File(cacheDir, CONF_XML);
        if (!confFile.isFile()) {
            // A missing conf.xml means no dataset, while a present but unreadable one throws
            // below.
            return null;
        }
        try {
            ArcGISTileMeta tileMeta = readTileMeta(confFile);
            return openStorage(tileMeta);
        } catch (Exception e) {
            // Any parse failure, including a non-numeric PacketSize, is wrapped with the file
            // path.
            throw new RuntimeException(confFile + " 读取失败", e);
        }
    }

    /**
     * 在目录中写入 conf.xml 和 conf.cdi，数据集名称取目录名
     */
    @Override
    public ITileDataset createDataset(TileMeta tileMeta) {
        ArcGISTileMeta meta = new ArcGISTileMeta();
        meta.copyFrom(tileMeta);
        // The caller's name is overwritten by the directory name, because the directory is the
        // dataset.
        meta.setName(cacheDir.getName());
        if (meta.getAliasName() == null) {
            meta.setAliasName(meta.getName());
        }
        // A clone is used so this meta doesn't hold the shared TileSchema.ArcGIS object itself.
        if (meta.getTileSchema() == null) {
            meta.setTileSchema(TileSchema.ArcGIS.clone());
        }
        // updateTileMeta reports failure as false; here it becomes an exception, e.g. when the
        // storage format is null and buildConfXml cannot read its storage mode.
        if (!updateTileMeta(meta)) {
            throw new RuntimeException(cacheDir + " 瓦片数据集创建失败");
        }
        // Storage is opened from the in-memory meta without rereading the files just written.
        return openStorage(meta);
    }

    /**
     * 删除缓存的配置文件和全部瓦片，目录本身保留
     */
    @Override
    public void deleteDataset(String name) {
        try {
            // deleteIfExists lets a partly created or already deleted cache pass without error;
            // the name argument is ignored.
            Files.deleteIfExists(new File(cacheDir, CONF_XML).toPath());
            Files.deleteIfExists(new File(cacheDir, CONF_CDI).toPath());
            Path layers = new File(cacheDir, LAYERS_DIR).toPath();
            if (Files.exists(layers)) {
                try (Stream<Path> paths = Files.walk(layers)) {
                    // Reverse path order puts children before their parents, e.g.
                    // _alllayers/L00/a.png before _alllayers/L00 and _alllayers last, so each
                    // directory is empty when deleted; _alllayers itself is removed too.
                    for (Path path : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                        Files.delete(path);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(cacheDir + " 瓦片数据集删除失败", e);
        }
    }

    /**
     * 将元数据写入 conf.xml（瓦片方案、图片格式、存储格式）和 conf.cdi（范围）
     */
    public boolean updateTileMeta(ArcGISTileMeta tileMeta) {
        // Takes the ArcGIS-specific meta and rewrites both files completely; the grid, levels,
        // formats and extent in the files always come from this one object.
        try {
            // createDirectories also creates the cache directory itself if missing, so the two
            // writes below have a parent to write into.
            Files.createDirectories(new File(cacheDir, LAYERS_DIR).toPath());
            XmlUtil.write2File(new File(cacheDir, CONF_XML), buildConfXml(tileMeta));
            // Files are written one after the other: if conf.cdi fails, conf.xml is already
            // replaced and false is returned.
            XmlUtil.write2File(new File(cacheDir, CONF_CDI), buildConfCdi(tileMeta));
            return true;
        } catch (Exception e) {
            // Any exception, including a null-pointer from a missing tile schema or storage
            // format, ends here.
            log.error(cacheDir + " 瓦片元数据写入失败", e);
            return false;
        }
    }

    private ITileDataset openStorage(ArcGISTileMeta tileMeta) {
        // 紧凑型缓存按数据包读取，松散型按瓦片文件读写
        if (tileMeta.getStorageFormat() == ArcGISTileStorageFormat.Exploded) {
            return new TileAccessBase(this, tileMeta);
        }
        return new BundleTileStorage(this, tileMeta);
    }

    private ArcGISTileMeta readTileMeta(File confFile) throws Exception {
        Document doc = XmlUtil.readDocumentFromFile(confFile);
        ArcGISTileMeta tileMeta = new ArcGISTileMeta();
        // Name and alias come from the directory name, and the type is always RasterTile; conf.xml
        // supplies neither.
        tileMeta.setName(cacheDir.getName());
        tileMeta.setAliasName(cacheDir.getName());
        tileMeta.setTileType(TileType.RasterTile);

        // All tile-grid values below are read relative to /CacheInfo/TileCacheInfo.
        Node cacheInfo = XmlUtil.findfirstNode(doc, "/CacheInfo/TileCacheInfo");
        TileSchema tileSchema = new TileSchema();
        tileSchema.setSpatialReference(readSpatialReference(XmlUtil.findfirstNode(cacheInfo, "SpatialReference")));
        tileSchema.setOriginX(XmlUtil.findfirstNodeDoubleValue(cacheInfo, "TileOrigin/X"));
        tileSchema.setOriginY(XmlUtil.findfirstNodeDoubleValue(cacheInfo, "TileOrigin/Y"));
        tileSchema.setWidth(XmlUtil.findfirstNodeIntValue(cacheInfo, "TileCols"));
        tileSchema.setHeight(XmlUtil.findfirstNodeIntValue(cacheInfo, "TileRows"));
        tileSchema.setDpi(XmlUtil.findfirstNodeIntValue(cacheInfo, "DPI"));
        // The Y axis is fixed to OSM rather than read from the file.
        tileSchema.setYaxis(YAxis.OSM);
        List<LODInfo> lodInfos = new ArrayList<>();
        NodeList lodNodes = XmlUtil.findNodeList(cacheInfo, "LODInfos/LODInfo");
        // A missing LODInfos list gives no levels instead of an error.
        for (int i = 0; lodNodes != null && i < lodNodes.getLength(); i++) {
            LODInfo lodInfo = new LODInfo();
            lodInfo.setLevelID(XmlUtil.findfirstNodeIntValue(lodNodes.item(i), "LevelID"));
            lodInfo.setScale(XmlUtil.findfirstNodeDoubleValue(lodNodes.item(i), "Scale"));
            lodInfo.setResolution(XmlUtil.findfirstNodeDoubleValue(lodNodes.item(i), "Resolution"));
            lodInfos.add(lodInfo);
        }
        tileSchema.setLodInfos(lodInfos);
        tileMeta.setTileSchema(tileSchema);

        // Levels keep document order, so start and end are the first and last listed: LevelIDs 0,
        // 1, 2 give start 0 and end 2, but a file listing 3 then 1 gives start 3 and end 1.
        List<Integer> levels = lodInfos.stream().map(LODInfo::getLevelID).collect(Collectors.toList());
        // With no LODInfo entries, levels, start and end are left at the meta's defaults.
        if (!levels.isEmpty()) {
            tileMeta.setLevels(levels);
            tileMeta.setStartLevel(levels.get(0));
            tileMeta.setEndLevel(levels.get(levels.size() - 1));
        }

        tileMeta.setDataFormat(XmlUtil.findfirstNodeStringValue(doc, "/CacheInfo/TileImageInfo/CacheTileFormat"));
        tileMeta.setCompressionQuality(XmlUtil.findfirstNodeIntValue(doc, "/CacheInfo/TileImageInfo/CompressionQuality"));
        // Only the text true, in any case, turns antialiasing on; a missing element means false.
        tileMeta.setAntialiasing("true".equalsIgnoreCase(XmlUtil.findfirstNodeStringValue(doc, "/CacheInfo/TileImageInfo/Antialiasing")));
        tileMeta.setStorageFormat(ArcGISTileStorageFormat.getByStorageMode(
                XmlUtil.findfirstNodeStringValue(doc, "/CacheInfo/CacheStorageInfo/StorageFormat")));
        String packetSize = XmlUtil.findfirstNodeStringValue(doc, "/CacheInfo/CacheStorageInfo/PacketSize");
        if (packetSize != null && !packetSize.isEmpty()) {
            // Surrounding whitespace is trimmed first; text that is not an integer throws, and
            // getDataset wraps the error.
            tileMeta.setPacketSize(Integer.valueOf(packetSize.trim()));
        }

        // 范围取自 conf.cdi
        File cdiFile = new File(cacheDir, CONF_CDI);
        // Without conf.cdi the extent stays unset rather than failing the read.
        if (cdiFile.isFile()) {
            Document cdi = XmlUtil.readDocumentFromFile(cdiFile);
            // XMin to YMax are looked up under the root element whatever its name; the spatial
            // reference written into conf.cdi is not read back.
            Node envelope = cdi.getDocumentElement();
            tileMeta.setXmin(XmlUtil.findfirstNodeDoubleValue(envelope, "XMin"));
            tileMeta.setYmin(XmlUtil.findfirstNodeDoubleValue(envelope, "YMin"));
            tileMeta.setXmax(XmlUtil.findfirstNodeDoubleValue(envelope, "XMax"));
            tileMeta.setYmax(XmlUtil.findfirstNodeDoubleValue(envelope, "YMax"));
        }
        return tileMeta;
    }

    private SpatialReference readSpatialReference(Node node) {
        // A conf.xml without a SpatialReference yields a schema with a null spatial reference.
        if (node == null) {
            return null;
        }
        // A missing WKID becomes 0.
        int wkid = Objects.requireNonNullElse(XmlUtil.findfirstNodeIntValue(node, "WKID"), 0);
        String wkt = XmlUtil.findfirstNodeStringValue(node, "WKT");
        // Without WKT the no-argument constructor is used; the WKID is set on the next line in
        // both branches.
        SpatialReference sr = wkt == null || wkt.isEmpty() ? new SpatialReference() : new SpatialReference(wkid, wkt);
        sr.setWkid(wkid);
        int latestWkid = Objects.requireNonNullElse(XmlUtil.findfirstNodeIntValue(node, "LatestWKID"), 0);
        // A missing or zero LatestWKID falls back to WKID, e.g. WKID 4326 alone gives LatestWKID
        // 4326.
        sr.setLatestWKID(latestWkid == 0 ? wkid : latestWkid);
        sr.setOriginX(XmlUtil.findfirstNodeDoubleValue(node, "XOrigin"));
        sr.setOriginY(XmlUtil.findfirstNodeDoubleValue(node, "YOrigin"));
        sr.setScaleXY(XmlUtil.findfirstNodeDoubleValue(node, "XYScale"));
        sr.setOriginZ(XmlUtil.findfirstNodeDoubleValue(node, "ZOrigin"));
        sr.setScaleZ(XmlUtil.findfirstNodeDoubleValue(node, "ZScale"));
        sr.setOriginM(XmlUtil.findfirstNodeDoubleValue(node, "MOrigin"));
        sr.setScaleM(XmlUtil.findfirstNodeDoubleValue(node, "MScale"));
        sr.setToleranceXY(XmlUtil.findfirstNodeDoubleValue(node, "XYTolerance"));
        sr.setToleranceZ(XmlUtil.findfirstNodeDoubleValue(node, "ZTolerance"));
        sr.setToleranceM(XmlUtil.findfirstNodeDoubleValue(node, "MTolerance"));
        sr.setHighPrecision("true".equalsIgnoreCase(XmlUtil.findfirstNodeStringValue(node, "HighPrecision")));
        return sr;
    }

    /**
     * Writes the same element paths readTileMeta reads, so a cache written here reads back with
     * the same grid, levels, image and storage settings.
     */
    private Document buildConfXml(ArcGISTileMeta tileMeta) throws Exception {
        // The schema must be non-null; createDataset guarantees that, but direct callers of
        // updateTileMeta must supply one or the write fails.
        TileSchema tileSchema = tileMeta.getTileSchema();
        Document doc = XmlUtil.createDocument();
        Element root = doc.createElement("CacheInfo");
        doc.appendChild(root);

        Element cacheInfo = XmlUtil.appendElement(root, "TileCacheInfo", null);
        if (tileSchema.getSpatialReference() != null) {
            appendSpatialReference(cacheInfo, tileSchema.getSpatialReference());
        }
        Element origin = XmlUtil.appendElement(cacheInfo, "TileOrigin", null);
        XmlUtil.appendElement(origin, "X", tileSchema.getOriginX());
        XmlUtil.appendElement(origin, "Y", tileSchema.getOriginY());
        XmlUtil.appendElement(cacheInfo, "TileCols", tileSchema.getWidth());
        XmlUtil.appendElement(cacheInfo, "TileRows", tileSchema.getHeight());
        XmlUtil.appendElement(cacheInfo, "DPI", tileSchema.getDpi());
        // LODInfos is always written, even empty, so the reader finds the list and gets zero
        // levels.
        Element lodInfos = XmlUtil.appendElement(cacheInfo, "LODInfos", null);
        if (tileSchema.getLodInfos() != null) {
            for (LODInfo lodInfo : tileSchema.getLodInfos()) {
                Element lod = XmlUtil.appendElement(lodInfos, "LODInfo", null);
                XmlUtil.appendElement(lod, "LevelID", lodInfo.getLevelID());
                XmlUtil.appendElement(lod, "Scale", lodInfo.getScale());
                XmlUtil.appendElement(lod, "Resolution", lodInfo.getResolution());
            }
        }

        Element imageInfo = XmlUtil.appendElement(root, "TileImageInfo", null);
        XmlUtil.appendElement(imageInfo, "CacheTileFormat", tileMeta.getDataFormat());
        XmlUtil.appendElement(imageInfo, "CompressionQuality", tileMeta.getCompressionQuality());
        XmlUtil.appendElement(imageInfo, "Antialiasing", tileMeta.getAntialiasing());

        Element storageInfo = XmlUtil.appendElement(root, "CacheStorageInfo", null);
        // Writes the storage mode text that getByStorageMode turns back into a format when
        // reading.
        XmlUtil.appendElement(storageInfo, "StorageFormat", tileMeta.getStorageFormat().storageMode);
        XmlUtil.appendElement(storageInfo, "PacketSize", tileMeta.getPacketSize());
        return doc;
    }

    /**
     * Root EnvelopeN holds the extent that readTileMeta reads back from conf.cdi; unlike
     * buildConfXml, a missing schema or spatial reference is tolerated here.
     */
    private Document buildConfCdi(ArcGISTileMeta tileMeta) throws Exception {
        Document doc = XmlUtil.createDocument();
        Element envelope = doc.createElement("EnvelopeN");
        doc.appendChild(envelope);
        XmlUtil.appendElement(envelope, "XMin", tileMeta.getXmin());
        XmlUtil.appendElement(envelope, "YMin", tileMeta.getYmin());
        XmlUtil.appendElement(envelope, "XMax", tileMeta.getXmax());
        XmlUtil.appendElement(envelope, "YMax", tileMeta.getYmax());
        if (tileMeta.getTileSchema() != null && tileMeta.getTileSchema().getSpatialReference() != null) {
            appendSpatialReference(envelope, tileMeta.getTileSchema().getSpatialReference());
        }
        return doc;
    }

    /**
     * Element names match those readSpatialReference looks up, so a written reference reads back
     * with the same WKID, origins, scales, tolerances and precision flag.
     */
    private static void appendSpatialReference(Element parent, SpatialReference sr) {
        Element srEle = XmlUtil.appendElement(parent, "SpatialReference", null);
        XmlUtil.appendElement(srEle, "WKT", sr.getWkt());
        XmlUtil.appendElement(srEle, "XOrigin", sr.getOriginX());
        XmlUtil.appendElement(srEle, "YOrigin", sr.getOriginY());
        XmlUtil.appendElement(srEle, "XYScale", sr.getScaleXY());
        XmlUtil.appendElement(srEle, "ZOrigin", sr.getOriginZ());
        XmlUtil.appendElement(srEle, "ZScale", sr.getScaleZ());
        XmlUtil.appendElement(srEle, "MOrigin", sr.getOriginM());
        XmlUtil.appendElement(srEle, "MScale", sr.getScaleM());
        XmlUtil.appendElement(srEle, "XYTolerance", sr.getToleranceXY());
        XmlUtil.appendElement(srEle, "ZTolerance", sr.getToleranceZ());
        XmlUtil.appendElement(srEle, "MTolerance", sr.getToleranceM());
        XmlUtil.appendElement(srEle, "HighPrecision", sr.isHighPrecision());
        XmlUtil.appendElement(srEle, "WKID", sr.getWkid());
        XmlUtil.appendElement(srEle, "LatestWKID", sr.getLatestWKID());
    }
}
