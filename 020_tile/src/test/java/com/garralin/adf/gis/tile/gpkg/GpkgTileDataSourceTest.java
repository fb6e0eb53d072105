/*
 * Tests GpkgTileDataSource against GeoPackage files in a temporary folder. Besides the dataset
 * API, it checks the rows of gpkg_tile_matrix_set and gpkg_tile_matrix, queried over the source's
 * JDBC connection. Raster datasets use the Tianditu schema with levels 1 and 2 over a small
 * extent, and a 3D model dataset stores tiles under free-form or level/row/col keys. Further tests
 * cover adding a lower level, which widens the matrix set, and the extent checks that reject a
 * dataset.
 */
package com.garralin.adf.gis.tile.gpkg;

import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.meta.TileSchema;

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
 * Raster tiles in a GeoPackage through GpkgTileDataSource and GpkgTileDataset: the tile matrix
 * set is laid from the pyramid origin over the dataset's extent.
 */
class GpkgTileDataSourceTest {

    @TempDir
    Path dir;

    /**
     * Builds a raster meta with levels 1 and 2 on a clone of the Tianditu schema. The fixed alias
     * is checked again after reopening.
     */
    private static TileMeta meta(String name, double xmin, double ymin, double xmax, double ymax) {
        TileMeta meta = new TileMeta();
        meta.setName(name);
        meta.setAliasName("影像");
        meta.setXmin(xmin);
        meta.setYmin(ymin);
        meta.setXmax(xmax);
        meta.setYmax(ymax);
        meta.setLevels(Arrays.asList(1, 2));
        meta.setTileSchema(TileSchema.Tianditu.clone());
        return meta;
    }

    @Test
    void createWriteReadAndDelete() throws Exception {
        String file = dir.resolve("tiles.gpkg").toString();
        GpkgTileDataSource source = new GpkgTileDataSource(file);
        assertTrue(source.connect());
        try {
            // The extent spans 100 to 110 degrees of x and 30 to 40 degrees of y.
            ITileDataset dataset = source.createDataset(meta("image", 100, 30, 110, 40));
            assertEquals(TileType.RasterTile, dataset.getType());

            // level 1 of the Tianditu pyramid: 180-degree tiles from (-180, 90); the extent
            // reaches column 1 and row 0, so the matrix set covers (-180, -90) - (180, 90)
            try (Statement st = source.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("select min_x, min_y, max_x, max_y from gpkg_tile_matrix_set where table_name = 'image'")) {
                assertTrue(rs.next());
                assertEquals(-180, rs.getDouble(1), 1e-9);
                assertEquals(-90, rs.getDouble(2), 1e-9);
                assertEquals(180, rs.getDouble(3), 1e-9);
                assertEquals(90, rs.getDouble(4), 1e-9);
            }
            // At level 1 the matrix is 2 by 1 tiles of 180 degrees. Level 2 halves the tile size
            // to 90 degrees, which gives 4 by 2 over the same set.
            try (Statement st = source.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("select zoom_level, matrix_width, matrix_height from gpkg_tile_matrix where table_name = 'image' order by zoom_level")) {
                assertTrue(rs.next());
                assertEquals(2, rs.getInt(2));
                assertEquals(1, rs.getInt(3));
                assertTrue(rs.next());
                assertEquals(4, rs.getInt(2));
                assertEquals(2, rs.getInt(3));
            }

            // Level 2, row 0, col 3 covers x 90 to 180 and y 0 to 90, inside the matrix.
            assertTrue(dataset.writeTile(tile(2, 0, 3, png(1)), false));
            assertFalse(dataset.writeTile(tile(2, 0, 3, png(2)), false), "no overwrite");
            assertTrue(dataset.writeTile(tile(2, 0, 3, png(2)), true));
            // Level 2 has only rows 0 and 1, so row 2 is refused even with overwrite.
            assertFalse(dataset.writeTile(tile(2, 2, 0, png(3)), true), "row outside the level's matrix");
            assertArrayEquals(png(2), dataset.getTile(2, 0, 3).getData());
            assertEquals("png", dataset.getTile("0_3_2").getFormat());
            // Count and size reflect only the overwritten tile, which is a single row holding the
            // bytes of png(2).
            assertEquals(1L, dataset.getDataCount());
            assertEquals((long) png(2).length, dataset.getDataSize());
            assertTrue(dataset.deleteTile(2, 0, 3));
            assertFalse(dataset.existTile(2, 0, 3));
            // Written after the delete, so the reopened file has a level-1 tile to read.
            assertTrue(dataset.writeTile(tile(1, 0, 1, png(4)), false));
        } finally {
            source.close();
        }

        // Reopening the file checks that the alias, levels, schema and tiles were stored in it.
        GpkgTileDataSource again = new GpkgTileDataSource(file);
        assertTrue(again.connect());
        try {
            ITileDataset dataset = again.getDataset("image");
            assertEquals("影像", dataset.getAliasName());
            assertEquals(Arrays.asList(1, 2), dataset.getAllLevels());
            assertEquals(4490, dataset.getTileMeta().getTileSchema().getSpatialReference().getWkid());
            // 0.703125 is 180 degrees over 256 pixels, the resolution of level 1.
            assertEquals(0.703125, dataset.getTileMeta().getTileSchema().getLodInfos().get(0).getResolution(), 1e-12);
            assertArrayEquals(png(4), dataset.getTile(1, 0, 1).getData());
            assertEquals(1, again.getDatasets(TileType.RasterTile).size());
            assertEquals(0, again.getDatasets(TileType.Model3DTile).size());

            again.deleteDataset("image");
            assertNull(again.getDataset("image"));
        } finally {
            again.close();
        }
    }

    @Test
    void model3dTilesByKey() {
        GpkgTileDataSource source = new GpkgTileDataSource(dir.resolve("city.gpkg").toString());
        assertTrue(source.connect());
        try {
            TileMeta meta = new TileMeta();
            meta.setName("city");
            meta.setTileType(TileType.Model3DTile);
            ITileDataset dataset = source.createDataset(meta);
            assertEquals(TileType.Model3DTile, dataset.getType());
            com.garralin.adf.gis.tile.TileData json = tile(0, 0, 0, "{\"root\":{}}".getBytes(java.nio.charset.StandardCharsets.UTF_8));
            json.setKey("tileset.json");
            assertTrue(dataset.writeTile(json, false));
            assertTrue(dataset.writeTile(tile(2, 3, 5, png(1)), false));
            // Tiles written by level, row and column get the key level/row/col, the reverse of the
            // ArcGIS row_col_level order.
            assertEquals("2/3/5", dataset.getTile(2, 3, 5).getKey());
            assertEquals(3, dataset.getTile("2/3/5").getRow());
            assertArrayEquals(json.getData(), dataset.getTile("tileset.json").getData());
            // The json entry counts as data, yet although it was written with level 0 it is not
            // listed as a level.
            assertEquals(2L, dataset.getDataCount());
            assertEquals(Arrays.asList(2), dataset.getAllLevels());
            assertEquals(1, source.getDatasets(TileType.Model3DTile).size());
            source.deleteDataset("city");
            assertEquals(0, source.getDatasets().size());
        } finally {
            source.close();
        }
    }

    @Test
    void newLowestLevel() throws Exception {
        GpkgTileDataSource source = new GpkgTileDataSource(dir.resolve("levels.gpkg").toString());
        assertTrue(source.connect());
        try {
            TileMeta meta = meta("image", 100, 30, 110, 40);
            meta.setLevels(Arrays.asList(2, 3));
            // Level 2 tiles are 90 degrees and the extent's y range of 30 to 40 falls in row 0, so
            // the set starts at y 0.
            source.createDataset(meta);
            // level 2 covers (-180, 0) - (180, 90); level 1 covers (-180, -90) - (180, 90), so the
            // matrix set and level 2 grow with it
            source.addLevel(meta, 1);
            try (Statement st = source.getConnection().createStatement();
                 ResultSet rs = st.executeQuery("select s.min_y, m.matrix_height from gpkg_tile_matrix_set s, gpkg_tile_matrix m "
                         + "where m.table_name = s.table_name and m.zoom_level = 2")) {
                assertTrue(rs.next());
                assertEquals(-90, rs.getDouble(1), 1e-9);
                assertEquals(2, rs.getInt(2));
            }
        } finally {
            source.close();
        }
    }

    @Test
    void extentRules() {
        GpkgTileDataSource source = new GpkgTileDataSource(dir.resolve("rules.gpkg").toString());
        assertTrue(source.connect());
        try {
            // an extent wholly left of the pyramid origin has no tile
            assertThrows(IllegalArgumentException.class, () -> source.createDataset(meta("west", -300, 0, -200, 10)));
            // An extent of zero width.
            assertThrows(IllegalArgumentException.class, () -> source.createDataset(meta("empty", 10, 0, 10, 10)));
            source.createDataset(meta("once", 0, 0, 10, 10));
            // A second dataset with the same name.
            assertThrows(RuntimeException.class, () -> source.createDataset(meta("once", 0, 0, 10, 10)));
            assertNull(source.getDataset("west"), "a rejected dataset leaves nothing behind");
        } finally {
            source.close();
        }
    }
}
