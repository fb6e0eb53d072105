/*
 * Exercises a single-file SQLite tile store: creation inside a folder that doesn't exist yet,
 * writes, reads, deletes, a discarded batch, and reopening the file to read its metadata back.
 * Image bytes live in an images table shared by tiles, so the count helper queries that table
 * through the source's JDBC connection to see how many distinct images remain. The second test
 * writes metadata the way other MBTiles producers leave it and checks how the missing schema and
 * levels are filled in.
 */
package com.garralin.adf.gis.tile.mbtiles;

import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.meta.YAxis;

import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garralin.adf.gis.tile.TileTestData.png;
import static com.garralin.adf.gis.tile.TileTestData.tile;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tiles in an MBTiles file (SQLite) through MBTilesTileDataSource and MBTilesTileDataset.
 */
class MBTilesTileDataSourceTest {

    @TempDir
    Path dir;

    @Test
    void createWriteReadAndDelete() throws Exception {
        String file = dir.resolve("sub/terrain.mbtiles").toString();
        MBTilesTileDataSource source = new MBTilesTileDataSource(file);
        // connect succeeds on a file and folder that don't exist yet, but the new file has no
        // dataset until createDataset runs.
        assertTrue(source.connect());
        try {
            assertNull(source.getDataset(null), "a new file holds no dataset");
            TileMeta meta = new TileMeta();
            meta.setName("terrain");
            meta.setTileType(TileType.TerrainTile);
            meta.setDataFormat("image/png");
            meta.setXmin(100d);
            meta.setYmin(30d);
            meta.setXmax(110d);
            meta.setYmax(40d);
            meta.setLevels(Arrays.asList(2, 3));
            meta.setStartLevel(2);
            meta.setEndLevel(3);
            TileSchema schema = TileSchema.Tianditu.clone();
            schema.setYaxis(YAxis.TMS);
            meta.setTileSchema(schema);
            // The apostrophe checks that the tag survives being written to and read back from
            // SQLite.
            meta.setTag("it's tagged");
            ITileDataset dataset = source.createDataset(meta);

            assertTrue(dataset.writeTile(tile(2, 1, 6, png(1)), false));
            // the same image twice is stored once
            assertTrue(dataset.writeTile(tile(3, 2, 12, png(1)), false));
            assertTrue(dataset.writeTile(tile(3, 2, 13, png(2)), false));
            // There are three tiles but only two distinct images: png(1) at 2/1/6 and 3/2/12, and
            // png(2) at 3/2/13.
            assertEquals(2, count(source, "images"));
            assertArrayEquals(png(1), dataset.getTile(2, 1, 6).getData());
            assertEquals("png", dataset.getTile(2, 1, 6).getFormat());
            assertArrayEquals(png(2), dataset.getTile("2_13_3").getData());
            assertTrue(dataset.existTile(3, 2, 12));
            dataset.writeTile(tile(3, 2, 13, png(3)), false);
            assertArrayEquals(png(2), dataset.getTile(3, 2, 13).getData(), "no overwrite");

            assertTrue(dataset.deleteTile(2, 1, 6));
            assertNull(dataset.getTile(2, 1, 6));
            // Deleting 2/1/6 drops only that tile's reference, because 3/2/12 still points at the
            // same png(1) row. The image count stays at 2 until that tile goes too.
            assertArrayEquals(png(1), dataset.getTile(3, 2, 12).getData(), "the shared image stays");
            assertEquals(2, count(source, "images"));
            assertTrue(dataset.deleteTile(3, 2, 12));
            assertEquals(1, count(source, "images"));

            // a batch that is given up leaves nothing
            dataset.startWrite();
            assertTrue(dataset.writeTile(tile(3, 3, 13, png(3)), false));
            dataset.commitWrite(false);
            assertFalse(dataset.existTile(3, 3, 13));
        } finally {
            source.close();
        }

        MBTilesTileDataSource again = new MBTilesTileDataSource(file);
        assertTrue(again.connect());
        try {
            ITileDataset dataset = again.getDataset(null);
            TileMeta read = dataset.getTileMeta();
            // On reading back, the name is the file name rather than the name set at creation, and
            // the data format loses its image/ prefix.
            assertEquals("terrain.mbtiles", read.getName());
            assertEquals(TileType.TerrainTile, dataset.getType());
            assertEquals("png", read.getDataFormat());
            assertEquals("it's tagged", read.getTag());
            assertEquals(Arrays.asList(2, 3), read.getLevels());
            assertEquals(100d, read.getXmin());
            assertEquals(40d, read.getYmax());
            assertEquals(YAxis.TMS, read.getTileSchema().getYaxis());
            // The Tianditu schema clone comes back with WKID 4490, 23 levels of detail and an X
            // origin of -180, along with the TMS Y axis set above.
            assertEquals(4490, read.getTileSchema().getSpatialReference().getWkid());
            assertEquals(23, read.getTileSchema().getLodInfos().size());
            assertEquals(-180d, read.getTileSchema().getOriginX());
            assertEquals(Arrays.asList(2, 3), dataset.getAllLevels());
            assertArrayEquals(png(2), dataset.getTile(3, 2, 13).getData());

            again.deleteDataset(null);
            assertNull(again.getDataset(null));
            // After deleteDataset, the same file reports no dataset under a null name and none in
            // the list.
            assertTrue(again.getDatasets().isEmpty());
        } finally {
            again.close();
        }
    }

    @Test
    void plainMbtilesInLongitudeLatitude() {
        // metadata as other MBTiles writers leave it: no pyramid, bounds in degrees, min/max zoom
        MBTilesTileDataSource source = new MBTilesTileDataSource(dir.resolve("osm.mbtiles").toString());
        assertTrue(source.connect());
        try {
            TileMeta meta = new TileMeta();
            meta.setName("osm");
            meta.setDataFormat("png");
            meta.setXmin(0d);
            meta.setYmin(0d);
            meta.setXmax(10d);
            meta.setYmax(10d);
            // Metadata is written straight through the source, without createDataset, tile type or
            // tile schema.
            assertTrue(source.updateTileMeta(meta));

            TileMeta read = source.getDataset(null).getTileMeta();
            assertEquals(TileType.RasterTile, read.getTileType());
            // With no schema stored, the reader falls back to Web Mercator with a TMS Y axis,
            // whose origin is the Web Mercator origin Y negated, that is, at the bottom edge.
            assertEquals(YAxis.TMS, read.getTileSchema().getYaxis());
            assertEquals(-TileSchema.WebMercator.getOriginY(), read.getTileSchema().getOriginY());
            // the bounds come back in Web Mercator metres
            assertEquals(0, read.getXmin(), 1e-6);
            // Example: 10 degrees of longitude is 10 × 20037508.34 / 180 ≈ 1113194.91 m. 10
            // degrees of latitude gives a slightly larger Y of 1118889.97 m because of the
            // Mercator stretch.
            assertEquals(1113194.9079, read.getXmax(), 1e-3);
            assertEquals(1118889.9748, read.getYmax(), 1e-3);
            // No levels are stored, so the level list stays null.
            assertNull(read.getLevels());
        } finally {
            source.close();
        }
    }

    /**
     * Counts the rows of a table through the source's own connection. The table name is
     * concatenated into the SQL; the tests pass only the literal images.
     */
    private static int count(MBTilesTileDataSource source, String table) throws Exception {
        try (Statement st = source.getMBTilesConnection().createStatement();
             ResultSet rs = st.executeQuery("select count(*) from " + table)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
