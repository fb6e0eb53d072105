/*
 * Exercises a folder of 3D tiles in which each file is stored under its relative path as key, with
 * tileset.json describing a root region and two child regions. Reading goes through resetReading
 * and then nextTileData until it returns null. With an extent filter set, only tileset.json and
 * the content files whose bounding region meets the filter come back, and the returned
 * tileset.json has the other children removed. The tests also check overwrite rules, rejection of
 * keys leaving the root, a root given as a relative path, and deletion of the whole folder.
 */
package com.garralin.adf.gis.tile.model3d;

import com.garralin.adf.gis.tile.IModel3dTileDataset;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileData;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.meta.MapExtent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 3D tiles in a folder through Model3dTileDataSource and FileModel3dTileDataset: files are
 * written by key, and read back either all or only those whose bounding region meets a filter.
 */
class Model3dTileDataSourceTest {

    @TempDir
    Path dir;

    /**
     * root region lon 100..110, lat 30..40 (radians); child a covers lon 100..105, child b 105..110
     */
    private static String tileset() {
        // Builds a tileset whose second child uri carries a ./ prefix and a ?v=2 query, so the
        // reader has to map it back to the stored key tiles/b.b3dm.
        return "{\"asset\":{\"version\":\"1.0\"},\"geometricError\":100,\"root\":{"
                + "\"boundingVolume\":{\"region\":[" + region(100, 30, 110, 40) + "]},\"geometricError\":50,\"children\":["
                + "{\"boundingVolume\":{\"region\":[" + region(100, 30, 105, 40) + "]},\"geometricError\":0,\"content\":{\"uri\":\"tiles/a.b3dm\"}},"
                + "{\"boundingVolume\":{\"region\":[" + region(105, 30, 110, 40) + "]},\"geometricError\":0,\"content\":{\"uri\":\"./tiles/b.b3dm?v=2\"}}"
                + "]}}";
    }

    /**
     * Formats a 3D Tiles region: west, south, east and north converted from degrees to radians,
     * then minimum and maximum heights of 0 and 100. Example: 100 degrees becomes about 1.745
     * radians.
     */
    private static String region(double west, double south, double east, double north) {
        return Math.toRadians(west) + "," + Math.toRadians(south) + "," + Math.toRadians(east) + "," + Math.toRadians(north) + ",0,100";
    }

    private static TileData tile(String key, String content) {
        TileData tile = new TileData();
        tile.setKey(key);
        tile.setFormat("3dtiles");
        tile.setData(content.getBytes(StandardCharsets.UTF_8));
        return tile;
    }

    /**
     * Collects the keys of every tile the reader yields after a reset. Keys come in the reader's
     * order, so unfiltered results are sorted before they are compared.
     */
    private static List<String> readAll(IModel3dTileDataset dataset) {
        List<String> keys = new ArrayList<>();
        dataset.resetReading();
        for (TileData tile = dataset.nextTileData(); tile != null; tile = dataset.nextTileData()) {
            keys.add(tile.getKey());
        }
        return keys;
    }

    @Test
    void writeAndReadFilteredByExtent() {
        Path root = dir.resolve("city");
        Model3dTileDataSource source = new Model3dTileDataSource(root.toString());
        // connect reports false while the folder has no tileset.json, and it turns true once that
        // file is written.
        assertFalse(source.connect(), "no tileset.json yet");
        TileMeta meta = new TileMeta();
        meta.setName("city");
        ITileDataset dataset = source.createDataset(meta);
        assertEquals(TileType.Model3DTile, dataset.getType());

        assertTrue(dataset.writeTile(tile("tileset.json", tileset()), false));
        assertTrue(dataset.writeTile(tile("tiles/a.b3dm", "model a, first version"), false));
        assertTrue(dataset.writeTile(tile("tiles/b.b3dm", "model b"), false));
        // Without overwrite, an existing key is refused with false; the next write, with overwrite
        // true, replaces a.b3dm.
        assertFalse(dataset.writeTile(tile("tiles/b.b3dm", "other"), false), "no overwrite");
        assertTrue(dataset.writeTile(tile("tiles/a.b3dm", "model a"), true));
        assertEquals("model a", new String(dataset.getTile("tiles/a.b3dm").getData(), StandardCharsets.UTF_8));
        // A key with .. that resolves outside the root folder is rejected with an IOException
        // instead of being written.
        assertThrows(java.io.IOException.class, () -> dataset.writeTile(tile("../outside.b3dm", "x"), true), "a key outside the root");
        assertTrue(source.connect());

        IModel3dTileDataset reader = (IModel3dTileDataset) source.getDataset(null);
        assertEquals(List.of("tiles/a.b3dm", "tiles/b.b3dm", "tileset.json"), readAll(reader).stream().sorted().toList());

        // lon 101..102 meets the root and child a only
        reader.setExtentFilter(new MapExtent(101d, 31d, 102d, 32d));
        List<String> keys = readAll(reader);
        // Filtered reading returns tileset.json first, then the matching content. The extent
        // 101..102 by 31..32 degrees lies inside the root and child a (100..105) but outside child
        // b (105..110).
        assertEquals(List.of("tileset.json", "tiles/a.b3dm"), keys);
        reader.resetReading();
        String filteredJson = new String(reader.nextTileData().getData(), StandardCharsets.UTF_8);
        assertTrue(filteredJson.contains("a.b3dm") && !filteredJson.contains("b.b3dm"), "child b is cut from the tileset");

        // lon 106..107 meets child b, whose uri carries "./" and a query
        reader.setExtentFilter(new MapExtent(106d, 31d, 107d, 32d));
        assertEquals(List.of("tileset.json", "tiles/b.b3dm"), readAll(reader));
        // outside the root nothing is read
        reader.setExtentFilter(new MapExtent(0d, 0d, 1d, 1d));
        // An extent outside the root region yields nothing, not even tileset.json.
        assertEquals(List.of(), readAll(reader));

        // a root given relative to the working folder keys the files the same way
        Path relative = Path.of("").toAbsolutePath().relativize(root);
        // The relative path is resolved against the working folder, so the keys match those read
        // from the absolute root.
        IModel3dTileDataset relativeReader = (IModel3dTileDataset) new Model3dTileDataSource(relative.toString()).getDataset(null);
        assertEquals(List.of("tiles/a.b3dm", "tiles/b.b3dm", "tileset.json"), readAll(relativeReader).stream().sorted().toList());
    }

    @Test
    void deleteRemovesTheFolderWithItsFiles() {
        Path root = dir.resolve("gone");
        Model3dTileDataSource source = new Model3dTileDataSource(root.toString());
        ITileDataset dataset = source.createDataset(new TileMeta());
        assertTrue(dataset.writeTile(tile("tileset.json", tileset()), false));
        assertTrue(dataset.writeTile(tile("tiles/a.b3dm", "model a"), false));
        source.deleteDataset(null);
        // deleteDataset removes the root folder itself along with the files written into it.
        assertFalse(root.toFile().exists());
    }
}
