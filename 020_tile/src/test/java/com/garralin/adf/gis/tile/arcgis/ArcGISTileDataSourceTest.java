/*
 * Tests ArcGISTileDataSource on temporary folders. The exploded test creates a cache from a Web
 * Mercator meta, writes tiles through the dataset, and reopens the folder with a new source. It
 * then checks the metadata read back, the level list, and tile reads, existence and deletion,
 * before deleting the dataset. The compact test writes a V2 bundle by hand with writeBundle, then
 * checks that tiles are found in it by index and that writes are refused.
 */
package com.garralin.adf.gis.tile.arcgis;

import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.meta.TileSchema;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.garralin.adf.gis.tile.TileTestData.png;
import static com.garralin.adf.gis.tile.TileTestData.tile;
import static org.junit.jupiter.api.Assertions.*;

/**
 * ArcGIS tile caches on files through ArcGISTileDataSource: an exploded cache is written and read
 * tile by tile; a compact (V2) cache is read from its bundle files.
 */
class ArcGISTileDataSourceTest {

    @TempDir
    Path dir;

    @Test
    void explodedCache() throws Exception {
        Path cache = dir.resolve("Layers");
        Files.createDirectories(cache);
        ArcGISTileDataSource source = new ArcGISTileDataSource(cache.toString());
        assertTrue(source.connect());
        assertNull(source.getDataset(""), "a folder without conf.xml holds no cache");
        assertEquals(Collections.emptyList(), source.getDatasets());

        TileMeta meta = new TileMeta();
        meta.setName("ignored");
        meta.setDataFormat("PNG");
        meta.setXmin(-10d);
        meta.setYmin(-5d);
        meta.setXmax(10d);
        meta.setYmax(5d);
        meta.setTileSchema(TileSchema.WebMercator.clone());
        ITileDataset dataset = source.createDataset(meta);
        // The dataset takes the folder name Layers, not the name set on the meta.
        assertEquals("Layers", dataset.getName());

        assertTrue(dataset.writeTile(tile(2, 1, 3, png(1)), false));
        // Level 2, row 1, col 3 lands in L02/R00000001/C00000003.png through the zero padding in
        // tilePath.
        assertTrue(Files.isRegularFile(cache.resolve("_alllayers/L02/R00000001/C00000003.png")));
        assertFalse(dataset.writeTile(tile(2, 1, 3, png(2)), false), "no overwrite");
        assertTrue(dataset.writeTile(tile(2, 1, 3, png(2)), true));
        // Row 700 and col 1500 need multi-digit hex folders: R000002bc/C000005dc.png.
        assertTrue(dataset.writeTile(tile(11, 700, 1500, png(3)), false));

        // A new source reads from disk, so the checks below cover what createDataset and writeTile
        // stored.
        ITileDataset read = new ArcGISTileDataSource(cache.toString()).getDataset("");
        assertTrue(read instanceof com.garralin.adf.gis.tile.dataset.TileAccessBase);
        ArcGISTileMeta readMeta = (ArcGISTileMeta) read.getTileMeta();
        assertEquals(ArcGISTileStorageFormat.Exploded, readMeta.getStorageFormat());
        assertEquals("PNG", readMeta.getDataFormat());
        assertEquals(-10d, readMeta.getXmin());
        assertEquals(5d, readMeta.getYmax());
        assertEquals(3857, readMeta.getTileSchema().getSpatialReference().getWkid());
        assertEquals(TileSchema.WebMercator.getOriginX(), readMeta.getTileSchema().getOriginX());
        assertEquals(24, readMeta.getTileSchema().getLodInfos().size());
        assertEquals(256, readMeta.getTileSchema().getWidth());
        // The levels come from the L02 and L11 folders, sorted by number.
        assertEquals(Arrays.asList(2, 11), read.getAllLevels());
        assertArrayEquals(png(2), read.getTile(2, 1, 3).getData());
        // The key is ordered row, column, level.
        assertEquals("png", read.getTile("700_1500_11").getFormat());
        assertTrue(read.existTile(11, 700, 1500));
        assertTrue(read.deleteTile(11, 700, 1500));
        assertNull(read.getTile(11, 700, 1500));

        source.deleteDataset("Layers");
        assertNull(source.getDataset(""));
    }

    @Test
    void compactCacheReadsBundles() throws Exception {
        Path cache = dir.resolve("compact");
        Files.createDirectories(cache);
        ArcGISTileMeta meta = new ArcGISTileMeta();
        meta.setDataFormat("PNG32");
        // CompactV2 makes the reopened dataset read bundles instead of loose files.
        meta.setStorageFormat(ArcGISTileStorageFormat.CompactV2);
        meta.setTileSchema(TileSchema.ArcGIS.clone());
        ArcGISTileDataSource source = new ArcGISTileDataSource(cache.toString());
        source.createDataset(meta);

        // level 3, rows and columns 128..255: tile (row 130, col 133) is entry (2, 5) of the bundle
        byte[] data = png(7);
        // Bundle R0080C0080 covers rows and columns 128 to 255. The entry index is row-in-bundle
        // times 128 plus column-in-bundle, so (130, 133) gives 2 * 128 + 5 = 261.
        writeBundle(cache.resolve("_alllayers/L03/R0080C0080.bundle"), 2 * 128 + 5, data);

        ITileDataset dataset = new ArcGISTileDataSource(cache.toString()).getDataset(null);
        assertEquals(ArcGISTileStorageFormat.CompactV2, ((ArcGISTileMeta) dataset.getTileMeta()).getStorageFormat());
        // The meta was created with PNG32 but reads back as PNG.
        assertEquals("PNG", dataset.getTileMeta().getDataFormat());
        assertArrayEquals(data, dataset.getTile(3, 130, 133).getData());
        assertEquals("png", dataset.getTile(3, 130, 133).getFormat());
        // Column 134 is entry 262, which is left all zero in the index.
        assertNull(dataset.getTile(3, 130, 134), "an empty index entry");
        assertNull(dataset.getTile(3, 0, 0), "no bundle file");
        assertFalse(dataset.writeTile(tile(3, 130, 134, data), true), "compact caches are read only");
    }

    /**
     * A V2 bundle: 64-byte header, 128 x 128 index entries of 8 bytes (low 40 bits offset, high 24
     * bits size, little-endian), then each tile after its 4-byte size
     */
    private static void writeBundle(Path bundle, int index, byte[] tile) throws Exception {
        // The tile follows the 64-byte header, the 131072-byte index and its own 4-byte size, so
        // it starts at offset 131140.
        int indexStart = 64;
        long tileOffset = indexStart + 128L * 128 * 8 + 4;
        ByteBuffer indexBuffer = ByteBuffer.allocate(128 * 128 * 8).order(ByteOrder.LITTLE_ENDIAN);
        // Packs the size above bit 40 and the offset below it. The entry is written little-endian
        // at byte position index * 8 of the index.
        indexBuffer.putLong(index * 8, ((long) tile.length << 40) | tileOffset);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The header is left all zero.
        out.write(new byte[64]);
        out.write(indexBuffer.array());
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(tile.length).array());
        out.write(tile);
        Files.createDirectories(bundle.getParent());
        Files.write(bundle, out.toByteArray());
    }
}
