/*
 * Stores tiles as documents in a MongoDB collection named after the tile metadata's name, and each
 * writeTile call inserts one document found through the "key" field. Grid tiles use the key
 * row_col_level and also carry row, col, level, time and type fields, while 3D Tiles documents
 * hold only key and data. Writes go straight to the collection unless startWrite has turned on
 * batch mode. In batch mode inserts and deletes are queued and sent through bulkWrite every 1000
 * operations, and commitWrite sends the remainder. Sequential reading and filters are not
 * implemented here.
 */
package com.garralin.adf.gis.tile.dataset;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.tile.IModel3dTileDataset;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.meta.MapExtent;
import com.garralin.adf.gis.tile.mongo.MongoTileDataSource;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.WriteModel;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.Binary;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoTileDataset implements IModel3dTileDataset, ITileDataset {
    private static final Logger logger = LoggerFactory.getLogger(MongoTileDataset.class);
    private String name;
    private String aliasName;
    private TileType tileType;
    private TileMeta tileMeta;
    private MongoTileDataSource dataSource;
    /**
     * Bound once in the constructor to the collection named by tileMeta.getName().
     */
    private MongoCollection<Document> collection;

    /**
     * Pattern for the text "time" field stamped on grid tiles at write time; shared across
     * instances because DateTimeFormatter is immutable.
     */
    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");

    public MongoTileDataset(MongoTileDataSource tileDataSource, TileMeta tileMeta) {
        this.collection = tileDataSource.getMongoDatabase().getCollection(tileMeta.getName());
        this.dataSource = tileDataSource;
        this.tileMeta = tileMeta;
        this.name = tileMeta.getName();
        this.aliasName = tileMeta.getAliasName();
        this.tileType = tileMeta.getTileType();

    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public TileType getType() {
        return tileType;
    }

    @Override
    public ITileDataSource getDataSource() {
        return this.dataSource;
    }

    @Override
    public TileMeta getTileMeta() {
        return this.tileMeta;
    }

    @Override
    public String getAliasName() {
        return this.aliasName;
    }

    /**
     * The copy with a fresh update time replaces the cached metadata, name, alias and type only
     * after the data source reports success; otherwise the old state stays and false is returned.
     */
    @Override
    public boolean updateTileMeta(TileMeta newTileMeta) {
        TileMeta tileMeta = new TileMeta();
        tileMeta.copyFrom(newTileMeta);
        tileMeta.setUpdateTime(new Date());
        if(dataSource.updateTileMeta(tileMeta)){
            this.tileMeta = tileMeta;
            this.name = tileMeta.getName();
            this.aliasName = tileMeta.getAliasName();
            this.tileType = tileMeta.getTileType();
            return true;
        }
        return false;
    }

    @Override
    public List<Integer> getAllLevels() {
        List<Integer> levelList2 = new ArrayList<>();
        // Asks the server for the distinct "level" values; the cursor is closed in finally even
        // when iteration fails.
        MongoCursor<Integer> cursor = collection.distinct("level", Integer.class).iterator();
        try{
            while (cursor.hasNext()) {
                levelList2.add(cursor.next());
            }
        }finally {
            cursor.close();
        }
        return levelList2;
    }

    @Override
    public Long getDataCount() {
        // estimatedDocumentCount reads collection metadata instead of counting documents, so it is
        // fast but may be approximate.
        return collection.estimatedDocumentCount();
    }

    /**
     * 返回字节
     */
    @Override
    public Long getDataSize() {
        try {
            // Runs the collStats command for this collection and reports its totalSize in bytes; a
            // missing or non-numeric totalSize gives 0, while a failed command is logged and gives
            // null.
            Document result = dataSource.getMongoDatabase().runCommand(new Document("collStats", collection.getNamespace().getCollectionName()));
            Object size = result.get("size");
            Object storageSize = result.get("storageSize");
            Object totalSize = result.get("totalSize");
            return totalSize instanceof Number ? ((Number) totalSize).longValue() : 0L;
        } catch (Exception e) {
            logger.error(getName() + " 获取存储大小异常", e);
            return null;
        }
    }

    @Override
    public boolean existTile(int level, int row, int col) {
        // Grid keys put row first: level 3, row 5, col 12 gives "5_12_3", the same text writeTile
        // builds for that tile.
        String key = String.format("%d_%d_%d", row, col, level);
        Bson filter = Filters.eq(KEY, key);
        Document doc = collection.find(filter).first();
        return doc != null;
    }

    @Override
    public TileData getTile(int level, int row, int col)  {
        String key = String.format("%d_%d_%d", row, col, level);
        Bson filter = Filters.eq(KEY, key);
        Document doc = collection.find(filter).first();
        if (doc != null) {
            // Null is returned when no document matches or when it lacks binary data.
            Binary data = doc.get(DATA, Binary.class);
            if (data != null) {
                byte[] bytes = data.getData();
                if (bytes != null) {
                    TileData tileData = new TileData();
                    tileData.setKey(key);
                    tileData.setLevel(level);
                    tileData.setRow(row);
                    tileData.setCol(col);
                    tileData.setFormat(doc.get(TYPE, String.class));
                    tileData.setData(bytes);
                    // Only the format is defaulted here; level, row and col come from the
                    // arguments, not the document.
                    if(tileMeta.getTileType() == TileType.Model3DTile && tileData.getFormat() == null){
                        //3D瓦片未存储格式时默认为3dtiles
                        tileData.setFormat("3dtiles");
                    }
                    return tileData;
                }
            }
        }
        return null;
    }

    @Override
    public TileData getTile(String key) {
        Bson filter = Filters.eq(KEY, key);
        Document doc = collection.find(filter).first();
        if (doc != null) {
            Binary data = doc.get(DATA, Binary.class);
            if (data != null) {
                byte[] bytes = data.getData();
                if (bytes != null) {
                    TileData tileData = new TileData();
                    tileData.setKey(key);
                    // 3D Tiles documents have no level, row, col or type fields, so for them these
                    // come back as 0 and the format stays null.
                    tileData.setLevel(doc.getInteger(LEVEL, 0));
                    tileData.setRow(doc.getInteger(ROW, 0));
                    tileData.setCol(doc.getInteger(COL, 0));
                    tileData.setFormat(doc.get(TYPE, String.class));
                    tileData.setData(bytes);
                    return tileData;
                }
            }
        }
        return null;
    }

    /**
     * batchMode and pendingWrites are set by startWrite and reset by commitWrite; pendingWrites
     * stays null until startWrite is first called.
     */
    private boolean batchMode = false;
    private List<WriteModel<Document>> pendingWrites = null;
    @Override
    public boolean deleteTile(int level, int row, int col) {
        return deleteByKey(String.format("%d_%d_%d", row, col, level));
    }

    /**
     * Returns true in every case: in batch mode the delete is only queued, and outside it the
     * result of deleteOne is not checked, so a missing key still yields true.
     */
    private boolean deleteByKey(String key) {
        Bson filter = Filters.eq(KEY, key);
        if (batchMode) {
            DeleteOneModel<Document> deleteModel = new DeleteOneModel<>(filter);
            pendingWrites.add(deleteModel);
            // 如果达到批量大小，执行批量操作
            if (pendingWrites.size() >= 1000) {
                // bulkWrite runs the queued models in list order by default, so a queued delete
                // runs before an insert queued after it.
                collection.bulkWrite(pendingWrites);
                pendingWrites.clear();
            }
        } else {
            collection.deleteOne(filter);
        }
        return true;
    }

    /**
     * Field names used by every query and insert; KEY is also the field indexed by startWrite.
     */
    private static final String KEY = "key";
    private static final String ROW = "row";
    private static final String COL = "col";
    private static final String LEVEL = "level";
    private static final String TYPE = "type";
    private static final String DATA = "data";

    @Override
    public boolean writeTile(TileData tileData, boolean replace)  {
        int level = tileData.getLevel();
        int row = tileData.getRow();
        int col = tileData.getCol();
        String key;
        // A 3dtiles tile always uses its own key; other tiles use their key when it is non-empty
        // and otherwise row_col_level, e.g. row 5, col 12, level 3 gives "5_12_3".
        if ("3dtiles".equals(tileData.getFormat()) || (tileData.getKey() != null && !tileData.getKey().isEmpty())) {
            key = tileData.getKey();
        } else {
            key = row + "_" + col + "_" + level;
        }
        // Replacing means deleting the document stored under the key this tile is written with.
        if (replace) {
            deleteByKey(key);
        }

        Document insertDoc;
        if("3dtiles".equals(tileData.getFormat())){
            //3D模型瓦片只存储key与数据
            insertDoc = new Document();
            insertDoc.put(KEY, tileData.getKey());
            insertDoc.put(DATA, tileData.getData());
        }
        else {
            //影像矢量等类型的排列标准为 row col level
            insertDoc = new Document();
            if (tileData.getKey() != null && !tileData.getKey().isEmpty()) {
                insertDoc.put(KEY, tileData.getKey());
            }
            else {
                insertDoc.put(KEY, row + "_" + col + "_" + level);
            }
            // The name field is the grid key plus a suffix, e.g. "5_12_3_TDT", built from row, col
            // and level even when a custom key was given.
            insertDoc.put("name", row + "_" + col + "_" + level + "_TDT");
            insertDoc.put(ROW, row);
            insertDoc.put(COL, col);
            insertDoc.put(LEVEL, level);
            insertDoc.put("time", dateFormat.format(LocalDateTime.now()));
            insertDoc.put(TYPE, tileData.getFormat());
            insertDoc.put(DATA, tileData.getData());
        }
        // In batch mode the insert follows any delete queued above in pendingWrites, and a flush
        // may fall between them; the list order is kept either way.
        if (batchMode) {
            InsertOneModel<Document> insertModel = new InsertOneModel<>(insertDoc);
            pendingWrites.add(insertModel);
            // 如果达到批量大小，执行批量操作
            if (pendingWrites.size() >= 1000) {
                collection.bulkWrite(pendingWrites);
                pendingWrites.clear();
            }
        } else {
            collection.insertOne(insertDoc);
        }
        return true;
    }

    /**
     * Must run before batched writes and before commitWrite, which uses the list created here. The
     * ascending index on key supports the key lookups used by reads and deletes.
     */
    @Override
    public void startWrite() {
        // 开启批处理模式
        batchMode = true;
        pendingWrites = new ArrayList<>();
        // 创建索引
        collection.createIndex(new Document(KEY, 1));
    }

    /**
     * Turns batching off before flushing, so writes made afterwards go straight to the collection,
     * then sends whatever is still queued.
     */
    @Override
    public void commitWrite(boolean close) {
        // 关闭批处理模式
        batchMode = false;
        // 处理剩余的操作
        if (pendingWrites.size() > 0) {
            collection.bulkWrite(pendingWrites);
            pendingWrites.clear();
        }
    }

    /**
     * Filters are not supported by this dataset, and the argument is discarded.
     */
    @Override
    public void setExtentFilter(MapExtent extentFilter) {

    }

    @Override
    public void setGeometryFilter(IGeometry geometryFilter) {

    }

    @Override
    public void resetReading() {

    }

    /**
     * Returns null at once, so a caller that reads until null receives no tiles from this dataset.
     */
    @Override
    public TileData nextTileData() {
        return null;
    }
}
