/*
 * Exercises a folder tile store laid out as L{level}/R{row}/C{col} with a png or jpg extension.
 * The tests go from an empty root through creating the dataset, writing, reading and deleting
 * tiles, and removing the folder. The source holds one dataset in its root, fetched with a null
 * name, and the tests check both returned values and files on disk. Tiles are built as tile(level,
 * row, col, bytes), while string keys read as row_col_level.
 */
package com.garralin.adf.gis.tile.guobiao;

import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garralin.adf.gis.tile.TileTestData.png;
import static com.garralin.adf.gis.tile.TileTestData.tile;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Tiles in a national-standard folder (L{level}/R{row}/C{col}.png|jpg) through
 * GuoBiaoTileDataSource and GuoBiaoTileDataset.
 */
class GuoBiaoTileDataSourceTest {

    @TempDir
    Path dir;

    @Test
    void writeReadAndDelete() throws Exception {
        Path root = dir.resolve("gb");
        GuoBiaoTileDataSource source = new GuoBiaoTileDataSource(root.toString());
        // The root folder does not exist yet, so connect fails until createDataset makes it.
        assertFalse(source.connect());
        ITileDataset created = source.createDataset(new TileMeta());
        assertTrue(source.connect());

        assertTrue(created.writeTile(tile(5, 10, 3, png(1)), true));
        TileData jpg = tile(7, 1, 2, new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        // The format is given in upper case, yet the file checked below gets a lower-case .jpg
        // extension.
        jpg.setFormat("JPG");
        assertTrue(created.writeTile(jpg, true));
        assertTrue(Files.isRegularFile(root.resolve("L5/R10/C3.png")));
        assertTrue(Files.isRegularFile(root.resolve("L7/R1/C2.jpg")));
        // a tile written again in the other format replaces the first file
        assertTrue(created.writeTile(tile(7, 1, 2, png(2)), true));
        assertFalse(Files.exists(root.resolve("L7/R1/C2.jpg")));

        ITileDataset dataset = source.getDataset(null);
        // The dataset name is the root folder's name.
        assertEquals("gb", dataset.getName());
        // Levels are listed from the L folders in ascending order.
        assertEquals(Arrays.asList(5, 7), dataset.getAllLevels());
        // With no spatial reference given to the constructor, the schema uses WKID 4490.
        assertEquals(4490, dataset.getTileMeta().getTileSchema().getSpatialReference().getWkid());
        // Key 10_3_5 means row 10, column 3, level 5, which is the png(1) tile written first.
        assertArrayEquals(png(1), dataset.getTile("10_3_5").getData());
        assertEquals("png", dataset.getTile(7, 1, 2).getFormat());
        assertTrue(dataset.deleteTile(5, 10, 3));
        assertFalse(dataset.existTile(5, 10, 3));
        assertNull(dataset.getTile(5, 10, 3));

        // A WKID of 2000 is refused by the constructor, while 3857 is accepted and ends up in the
        // schema.
        assertThrows(RuntimeException.class, () -> new GuoBiaoTileDataSource(root.toString(), 2000));
        assertEquals(3857, new GuoBiaoTileDataSource(root.toString(), 3857).getDataset(null)
                .getTileMeta().getTileSchema().getSpatialReference().getWkid());
    }

    @Test
    void noOverwriteKeepsTileAndMetaUpdateSticks() {
        ITileDataset dataset = new GuoBiaoTileDataSource(dir.resolve("gb").toString()).createDataset(new TileMeta());
        assertTrue(dataset.writeTile(tile(5, 10, 3, png(1)), true));
        // With overwrite off, the second write leaves the stored png(1) in place; its return value
        // is not checked.
        dataset.writeTile(tile(5, 10, 3, png(2)), false);
        assertArrayEquals(png(1), dataset.getTile(5, 10, 3).getData());

        TileMeta meta = new TileMeta();
        meta.setAliasName("scan");
        assertTrue(dataset.updateTileMeta(meta));
        assertEquals("scan", dataset.getAliasName());
    }

    @Test
    void deleteRemovesTheFolderWithItsTiles() {
        Path root = dir.resolve("gone");
        GuoBiaoTileDataSource source = new GuoBiaoTileDataSource(root.toString());
        assertTrue(source.createDataset(new TileMeta()).writeTile(tile(5, 10, 3, png(1)), true));
        source.deleteDataset(null);
        // deleteDataset removes the root folder itself along with the tile files inside it.
        assertFalse(Files.exists(root));
    }
}
