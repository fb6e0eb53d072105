/*
 * Exercises RasterProcessFunc.clipRasterFile on the 20 x 10 test GeoTIFF. One case does a polygon
 * clip with output resolution, no-data value and a progress listener. Another covers the rejection
 * of a line geometry and of a missing source, and the false result of a cancelled run. A third
 * checks that no temporary files are left under java.io.tmpdir. Output is checked by reopening it
 * through RasterFileWorkspace.
 */
package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.raster.info.RasterInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Clipping rasters with a polygon through RasterProcessFunc (GDAL warp with a cutline).
 */
class RasterProcessFuncTest {

    @TempDir
    Path dir;

    @Test
    void clipToPolygon() {
        String src = RasterTestData.createTiff(dir);
        String dst = dir.resolve("clip.tif").toString();
        // Covers x 102..104 and y 36..38, a 2 by 2 degree square inside the source extent of
        // 100..110 by 35..40.
        IGeometry polygon = GeometryFunc.createGeometry("POLYGON((102 36,104 36,104 38,102 38,102 36))");
        RasterProgressCallback progress = new RasterProgressCallback();
        AtomicInteger calls = new AtomicInteger();
        // The listener only counts calls; its arguments are ignored.
        progress.setProgressCallback((done, message) -> calls.incrementAndGet());

        // After the geometry come EPSG code 4326, output pixel size 0.5 and no-data 255; (104 -
        // 102) / 0.5 = 4 pixels each way, matching the size asserted below.
        assertTrue(RasterProcessFunc.clipRasterFile(Collections.singletonList(src), dst, polygon, 4326, 0.5, 255d, progress));
        assertTrue(calls.get() > 0, "progress reported");

        IRasterDataset clipped = new RasterFileWorkspace(dir.toString()).openRasterDataset(dst);
        try {
            RasterInfo info = clipped.getRasterInfo();
            assertEquals(4, info.getWidth());
            assertEquals(4, info.getHeight());
            assertEquals(102, info.getExtent().getXMin(), 1e-9);
            assertEquals(38, info.getExtent().getYMax(), 1e-9);
            assertEquals(255d, info.getInvalidValue()[0]);
            // false forces a fresh computation even if statistics already exist.
            assertTrue(clipped.calculateStatisticInfo(false));
            // columns 4..7 of the source lie inside the polygon
            assertEquals(4, info.getStatisticInfos()[0].getMinValue(), 1e-9);
            // x 102 starts column (102 - 100) / 0.5 = 4 and the square ends at the left edge of
            // column 8, so the last column inside is 7.
            assertEquals(7, info.getStatisticInfos()[0].getMaxValue(), 1e-9);
        } finally {
            clipped.closeRaster();
        }
    }

    @Test
    void clipRulesAndCancel() {
        String src = RasterTestData.createTiff(dir);
        IGeometry line = GeometryFunc.createGeometry("LINESTRING(102 36,104 38)");
        // The short overload, with no resolution, no-data or progress; a line has no area to clip
        // with, so a RuntimeException is expected.
        assertThrows(RuntimeException.class, () -> RasterProcessFunc.clipRasterFile(
                Collections.singletonList(src), dir.resolve("a.tif").toString(), line, 4326, null));
        IGeometry polygon = GeometryFunc.createGeometry("POLYGON((102 36,104 36,104 38,102 38,102 36))");
        // A source path that doesn't exist also ends in a RuntimeException, not a false result.
        assertThrows(RuntimeException.class, () -> RasterProcessFunc.clipRasterFile(
                Collections.singletonList(dir.resolve("missing.tif").toString()), dir.resolve("b.tif").toString(), polygon, 4326, null));

        RasterProgressCallback cancelled = new RasterProgressCallback();
        // Cancellation is requested before the call starts, so clipRasterFile returns false
        // instead of throwing.
        cancelled.setCanceled(true);
        assertFalse(RasterProcessFunc.clipRasterFile(Collections.singletonList(src), dir.resolve("c.tif").toString(),
                polygon, 4326, 0.5, null, cancelled));
    }

    @Test
    void cutlineShapefileIsDeleted() throws Exception {
        String src = RasterTestData.createTiff(dir);
        Path tmp = Files.createDirectory(dir.resolve("tmp"));
        // Points java.io.tmpdir at an empty folder so the clip's temporary files can be counted;
        // the old value is restored in finally for other tests.
        String oldTmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", tmp.toString());
        try {
            IGeometry polygon = GeometryFunc.createGeometry("POLYGON((102 36,104 36,104 38,102 38,102 36))");
            assertTrue(RasterProcessFunc.clipRasterFile(Collections.singletonList(src), dir.resolve("d.tif").toString(), polygon, 4326, null));
        } finally {
            System.setProperty("java.io.tmpdir", oldTmp);
        }
        try (Stream<Path> left = Files.list(tmp)) {
            // An empty folder after the call shows that the clip removed every temporary file it
            // made there.
            assertEquals(0, left.count());
        }
    }
}
