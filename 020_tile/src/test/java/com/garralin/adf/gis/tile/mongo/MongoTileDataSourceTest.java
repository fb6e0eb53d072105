/*
 * Exercises MongoDB-backed tile datasets against an in-memory server, started on a free local port
 * before each test and shut down after it. A dataset is a collection of tile documents keyed
 * row_col_level, beside a metadata collection that a new connection reads back but does not list
 * as a dataset. The tests cover writes, a batch with overwrite, tiles under their own key,
 * metadata updates and deletion. They also cover a collection with no metadata and a server that
 * cannot be reached.
 */
package com.garralin.adf.gis.tile.mongo;

import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.meta.TileSchema;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.garralin.adf.gis.tile.TileTestData.png;
import static com.garralin.adf.gis.tile.TileTestData.tile;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tile datasets in MongoDB through MongoTileDataSource and its MongoTileDataset, against an
 * in-memory server (mongo-java-server, no credentials).
 */
class MongoTileDataSourceTest {

    private MongoServer server;
    private String url;

    @BeforeEach
    void startServer() {
        server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        url = "127.0.0.1:" + server.getLocalAddress().getPort() + "/tiles";
    }

    @AfterEach
    void stopServer() {
        server.shutdownNow();
    }

    @Test
    void createWriteReadAndDelete() {
        // Null user and password connect without credentials; the second connection below passes
        // empty strings and also succeeds.
        MongoTileDataSource source = new MongoTileDataSource(url, null, null);
        assertTrue(source.connect());
        try {
            assertNull(source.getDataset("roads"));
            TileMeta meta = new TileMeta();
            meta.setName("roads");
            meta.setTileType(TileType.RasterTile);
            meta.setTileSchema(TileSchema.WebMercator.clone());
            ITileDataset dataset = source.createDataset(meta);
            assertEquals("roads", dataset.getAliasName(), "the alias defaults to the name");

            assertTrue(dataset.writeTile(tile(3, 2, 5, png(1)), false));
            TileData read = dataset.getTile(3, 2, 5);
            assertArrayEquals(png(1), read.getData());
            assertEquals("2_5_3", read.getKey());
            assertEquals("png", read.getFormat());
            assertArrayEquals(png(1), dataset.getTile("2_5_3").getData());
            assertTrue(dataset.existTile(3, 2, 5));
            // Swapping row and column gives key 5_2_3, which was never written, so the argument
            // order matters.
            assertFalse(dataset.existTile(3, 5, 2));

            // a batch: the replaced tile keeps one document
            dataset.startWrite();
            assertTrue(dataset.writeTile(tile(3, 2, 5, png(2)), true));
            assertTrue(dataset.writeTile(tile(4, 4, 10, png(3)), false));
            assertTrue(dataset.writeTile(tile(4, 4, 11, png(4)), false));
            // In the batch, 2_5_3 is written again with overwrite and two new tiles are added, so
            // the count is 3, not 4.
            dataset.commitWrite(true);
            assertArrayEquals(png(2), dataset.getTile(3, 2, 5).getData());
            assertEquals(3L, dataset.getDataCount());
            assertNotNull(dataset.getDataSize());
            // Levels are sorted before comparison, since the test does not rely on the order the
            // store returns them in.
            assertEquals(Arrays.asList(3, 4), dataset.getAllLevels().stream().sorted().toList());

            assertTrue(dataset.deleteTile(4, 4, 11));
            assertNull(dataset.getTile(4, 4, 11));

            // a tile under its own key is replaced under that key
            TileData json = tile(0, 0, 0, png(5));
            json.setKey("tileset.json");
            json.setFormat("3dtiles");
            // This tile is stored under tileset.json rather than a row_col_level key. Writing it
            // again with overwrite keeps one document, so after the deletion above the count is 3:
            // 2_5_3, 4_10_4 and tileset.json.
            assertTrue(dataset.writeTile(json, false));
            json.setData(png(6));
            assertTrue(dataset.writeTile(json, true));
            assertEquals(3L, dataset.getDataCount());

            TileMeta changed = dataset.getTileMeta().clone();
            // The Chinese alias checks that non-ASCII text survives the update and the later read
            // on a new connection.
            changed.setAliasName("道路");
            changed.setXmin(1d);
            assertTrue(dataset.updateTileMeta(changed));
            assertEquals("道路", dataset.getAliasName());
        } finally {
            source.close();
        }

        // a new connection reads the metadata back
        MongoTileDataSource again = new MongoTileDataSource(url, "", "");
        assertTrue(again.connect());
        try {
            assertTrue(again.listDatabaseNames().contains("tiles"));
            // The tiles database holds the roads collection and the metadata collection, yet only
            // one dataset is listed.
            assertEquals(1, again.getDatasets().size(), "the metadata collection is no dataset");
            assertEquals(Collections.emptyList(), again.getDatasets(TileType.TerrainTile));
            ITileDataset dataset = again.getDataset("roads");
            assertEquals("道路", dataset.getAliasName());
            assertEquals(1d, dataset.getTileMeta().getXmin());
            assertEquals(3857, dataset.getTileMeta().getTileSchema().getSpatialReference().getWkid());
            // The Web Mercator schema stored at creation comes back with WKID 3857 and 24 levels
            // of detail.
            assertEquals(24, dataset.getTileMeta().getTileSchema().getLodInfos().size());
            assertArrayEquals(png(3), dataset.getTile(4, 4, 10).getData());

            again.deleteDataset("roads");
            assertNull(again.getDataset("roads"));
            assertEquals(0, again.getDatasets().size());
        } finally {
            again.close();
        }
    }

    @Test
    void collectionWithoutMetadataAndUnreachableServer() throws Exception {
        MongoTileDataSource source = new MongoTileDataSource("mongodb://" + url, null, null);
        assertTrue(source.connect());
        try {
            // tiles written by another program, without a metadata document
            source.getMongoDatabase().getCollection("cache").insertOne(new org.bson.Document("key", "0_0_0"));
            ITileDataset dataset = source.getDataset("cache");
            assertEquals("cache", dataset.getName());
            assertEquals(TileType.RasterTile, dataset.getType());
        } finally {
            source.close();
        }

        int closedPort;
        // Binding and then closing a socket yields a port with nothing listening on it, so connect
        // returns false instead of throwing.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(new MongoTileDataSource("127.0.0.1:" + closedPort + "/tiles", null, null).connect());
    }
}
