/*
 * Treats one MongoDB database as a tile store in which each collection is a dataset, except the
 * metadata collection and system collections. The dataset methods use the client and database that
 * connect sets up, so they need a successful connect to an address that names a database. close
 * clears both, so connect can run again. Metadata is kept as one document per dataset:
 * updateTileMeta writes it with upsert, and readTileMeta reads it back, falling back to a bare
 * meta for collections that have none.
 */
package com.garralin.adf.gis.tile.mongo;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.dataset.MongoTileDataset;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MongoDB瓦片库：一个数据库是一个数据源，其中每个集合是一个瓦片数据集，
 * 数据集的元数据存放在 metadata 集合中（name、meta两个字段，meta为TileMeta的JSON）。
 * 连接地址为 host:port/数据库名，也可以是 mongodb:// 形式的连接串。
 */
public class MongoTileDataSource implements ITileDataSource {
    private static final Logger log = LoggerFactory.getLogger(MongoTileDataSource.class);

    /**
     * 元数据集合
     */
    static final String META_COLLECTION = "metadata";

    private final String url;
    private final String userName;
    private final String password;

    /**
     * Set by connect and cleared by close. A non-null client makes connect return immediately.
     */
    private MongoClient mongoClient;
    private MongoDatabase mongoDatabase;

    public MongoTileDataSource(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String getConnectionString() {
        return url;
    }

    /**
     * 地址中指定的数据库，未连接或地址中没有数据库时为null
     */
    public MongoDatabase getMongoDatabase() {
        return mongoDatabase;
    }

    /**
     * 连接并检查服务是否可用，失败时返回false
     */
    @Override
    public boolean connect() {
        // An existing client returns true without another ping.
        if (mongoClient != null) {
            return true;
        }
        try {
            ConnectionString connectionString = new ConnectionString(
                    url.startsWith("mongodb://") || url.startsWith("mongodb+srv://") ? url : "mongodb://" + url);
            // Server selection is capped at ten seconds, so an unreachable host fails the ping
            // after that wait.
            MongoClientSettings.Builder builder = MongoClientSettings.builder()
                    .applyConnectionString(connectionString)
                    .applyToClusterSettings(b -> b.serverSelectionTimeout(10, TimeUnit.SECONDS));
            // Credentials inside the connection string take precedence. Otherwise the given user
            // authenticates against the database named in the address, or against admin when none
            // is named.
            if (userName != null && !userName.isEmpty() && connectionString.getCredential() == null) {
                String authDb = connectionString.getDatabase() == null ? "admin" : connectionString.getDatabase();
                builder.credential(MongoCredential.createCredential(userName, authDb,
                        password == null ? new char[0] : password.toCharArray()));
            }
            mongoClient = MongoClients.create(builder.build());
            // MongoClients.create does not contact the server, so this ping is what makes connect
            // fail on a bad host or login.
            mongoClient.getDatabase("admin").runCommand(new Document("ping", 1));
            // Without a database in the address, mongoDatabase stays null and only
            // listDatabaseNames is usable.
            if (connectionString.getDatabase() != null) {
                mongoDatabase = mongoClient.getDatabase(connectionString.getDatabase());
            }
            return true;
        } catch (Exception e) {
            log.error(url + " 连接失败", e);
            // Resets the client so that a later connect starts over.
            close();
            return false;
        }
    }

    @Override
    public void close() {
        if (mongoClient != null) {
            mongoClient.close();
        }
        mongoClient = null;
        mongoDatabase = null;
    }

    /**
     * 服务器上的全部数据库名称
     */
    public List<String> listDatabaseNames() {
        return mongoClient.listDatabaseNames().into(new ArrayList<>());
    }

    @Override
    public List<ITileDataset> getDatasets() {
        List<ITileDataset> datasets = new ArrayList<>();
        // Each remaining collection becomes a dataset, and each costs one metadata lookup.
        for (String name : mongoDatabase.listCollectionNames()) {
            if (!META_COLLECTION.equals(name) && !name.startsWith("system.")) {
                datasets.add(new MongoTileDataset(this, readTileMeta(name)));
            }
        }
        return datasets;
    }

    @Override
    public List<ITileDataset> getDatasets(TileType... eTypes) {
        List<ITileDataset> datasets = getDatasets();
        if (eTypes != null && eTypes.length > 0) {
            // Filters after building every dataset. A null or empty type list keeps them all.
            datasets.removeIf(d -> !Arrays.asList(eTypes).contains(d.getType()));
        }
        return datasets;
    }

    /**
     * 集合不存在时为null
     */
    @Override
    public ITileDataset getDataset(String name) {
        // Fetches every collection name on each call to test existence. The metadata collection is
        // never returned as a dataset.
        if (name == null || META_COLLECTION.equals(name)
                || !mongoDatabase.listCollectionNames().into(new ArrayList<>()).contains(name)) {
            return null;
        }
        return new MongoTileDataset(this, readTileMeta(name));
    }

    @Override
    public ITileDataset createDataset(TileMeta tileMeta) {
        // Works on a copy, so the caller's meta is not changed. The alias defaults to the name.
        TileMeta meta = new TileMeta();
        meta.copyFrom(tileMeta);
        if (meta.getAliasName() == null) {
            meta.setAliasName(meta.getName());
        }
        meta.setUpdateTime(new Date());
        mongoDatabase.createCollection(meta.getName());
        mongoDatabase.getCollection(meta.getName()).createIndex(new Document("key", 1));
        // If the metadata write fails, the new collection stays without metadata, and readTileMeta
        // will later give it a bare meta.
        if (!updateTileMeta(meta)) {
            throw new RuntimeException(meta.getName() + " 瓦片元数据写入失败");
        }
        return new MongoTileDataset(this, meta);
    }

    @Override
    public void deleteDataset(String name) {
        // Drops the tile collection first, then the metadata document matched by name.
        mongoDatabase.getCollection(name).drop();
        mongoDatabase.getCollection(META_COLLECTION).deleteOne(Filters.eq("name", name));
    }

    /**
     * 保存数据集元数据（按名称覆盖）
     */
    public boolean updateTileMeta(TileMeta tileMeta) {
        try {
            // The whole TileMeta is stored as a single JSON string, with the name kept as a
            // separate field so documents can be matched by it.
            Document doc = new Document("name", tileMeta.getName()).append("meta", JSON.toJSONString(tileMeta));
            // Upsert makes this an insert for a new dataset and a full replacement for an existing
            // one.
            mongoDatabase.getCollection(META_COLLECTION)
                    .replaceOne(Filters.eq("name", tileMeta.getName()), doc, new ReplaceOptions().upsert(true));
            return true;
        } catch (Exception e) {
            log.error(tileMeta.getName() + " 瓦片元数据写入失败", e);
            return false;
        }
    }

    /**
     * 没有元数据的集合（如其它程序写入的瓦片）按栅格瓦片处理，名称即集合名
     */
    private TileMeta readTileMeta(String name) {
        // first() gives null when no document matches. A document without a meta string also takes
        // the fallback.
        Document doc = mongoDatabase.getCollection(META_COLLECTION).find(Filters.eq("name", name)).first();
        if (doc != null && doc.getString("meta") != null) {
            return JSON.parseObject(doc.getString("meta"), TileMeta.class);
        }
        TileMeta tileMeta = new TileMeta();
        tileMeta.setName(name);
        tileMeta.setAliasName(name);
        return tileMeta;
    }
}
