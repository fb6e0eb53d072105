/*
 * Exercises RasterFileWorkspace end to end on real GDAL files in a JUnit temporary directory. The
 * first case reads size, resolution, extent, spatial reference and pyramid flags, computes
 * statistics, writes a no-data value and saves a copy, then reopens the file to see the no-data
 * value persisted. Other cases cover a rotated geotransform, a GeoPackage holding two raster
 * tables, and a file that is not a raster. Each opened dataset is closed in finally, so the file
 * is released before it is reopened or the directory is removed.
 */
package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.adf.gis.raster.info.RasterInfo;
import com.garralin.adf.gis.raster.info.RasterStatisticInfo;

import java.nio.file.Files;
import java.nio.file.Path;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Raster information, statistics, no-data values and save-as through RasterFileWorkspace and the
 * dataset it opens (GDAL).
 */
class RasterFileWorkspaceTest {

    /**
     * JUnit creates and removes this directory for each test, so every test starts without a
     * small.tif.
     */
    @TempDir
    Path dir;

    @Test
    void rasterInformationAndStatistics() {
        String file = RasterTestData.createTiff(dir);
        IRasterWorkspace workspace = new RasterFileWorkspace(dir.toString());
        IRasterDataset dataset = workspace.openRasterDataset(file);
        try {
            // The name is just the file name; the full name is the path passed to
            // openRasterDataset.
            assertEquals("small.tif", dataset.getName());
            assertEquals(file, dataset.getFullName());
            RasterInfo info = dataset.getRasterInfo();
            assertEquals(20, info.getWidth());
            assertEquals(10, info.getHeight());
            assertEquals(1, info.getBandCount());
            assertEquals(PixelDataType.Byte, info.getPixelDataType());
            assertEquals(0.5, info.getXResolution());
            // The y step is reported with its sign: negative because rows run from north to south.
            assertEquals(-0.5, info.getYResolution());
            // Extent is origin plus size times pixel step: x 100 + 20 * 0.5 = 110 and y 40 + 10 *
            // (-0.5) = 35, so YMin 35 and YMax 40.
            assertEquals(100, info.getExtent().getXMin(), 1e-9);
            assertEquals(110, info.getExtent().getXMax(), 1e-9);
            assertEquals(35, info.getExtent().getYMin(), 1e-9);
            assertEquals(40, info.getExtent().getYMax(), 1e-9);
            assertEquals(4326, info.getSpatialReferenceSystem().getSrid());
            assertFalse(info.getHasInvalidValue());
            assertFalse(info.getHasPyramid());
            // a new file holds no statistics yet, so none are read
            assertNull(info.getStatisticInfos());

            assertTrue(dataset.calculateStatisticInfo(true));
            // The RasterInfo fetched before the calculation now holds statistics, so the dataset
            // updates that object in place rather than handing out a snapshot.
            RasterStatisticInfo stat = info.getStatisticInfos()[0];
            assertEquals(0, stat.getMinValue());
            assertEquals(19, stat.getMaxValue());
            assertEquals(9.5, stat.getMeanValue(), 1e-9);
            // Population standard deviation of 0..19 is sqrt((20 * 20 - 1) / 12) = sqrt(33.25) ≈
            // 5.766; repeating the row 10 times doesn't change it.
            assertEquals(5.766, stat.getStdValue(), 1e-3);

            assertTrue(dataset.defineNoDataValue(0d));
            // One entry per band; the test raster has a single band.
            assertArrayEquals(new Double[]{0d}, info.getInvalidValue());

            String copy = dir.resolve("copy.tif").toString();
            assertTrue(dataset.saveAs(copy));
            assertTrue(Files.exists(Path.of(copy)));
        } finally {
            // Closing writes the no-data change to disk before the reopen below.
            dataset.closeRaster();
        }

        // the no-data value went into the file: reopened, the band has it
        IRasterDataset reopened = new RasterFileWorkspace(dir.toString()).openRasterDataset(file);
        try {
            // The new file reported no invalid value; after reopening it does, so
            // defineNoDataValue wrote to the file.
            assertTrue(reopened.getRasterInfo().getHasInvalidValue());
            assertEquals(0d, reopened.getRasterInfo().getInvalidValue()[0]);
        } finally {
            reopened.closeRaster();
        }
    }

    @Test
    void rotatedRasterExtent() {
        String file = RasterTestData.createTiff(dir);
        Dataset ds = gdal.Open(file, gdalconstConstants.GA_Update);
        // Adds rotation terms 0.1 and 0.2, so the extent can't be read from origin and resolution
        // alone.
        ds.SetGeoTransform(new double[]{100, 0.5, 0.1, 40, 0.2, -0.5});
        // delete() closes the GDAL handle, writing the new geotransform before the workspace opens
        // the file.
        ds.delete();
        IRasterDataset dataset = new RasterFileWorkspace(dir.toString()).openRasterDataset(file);
        try {
            // far corner: x = 100 + 20*0.5 + 10*0.1, y = 40 + 20*0.2 + 10*(-0.5)
            assertEquals(111, dataset.getRasterInfo().getExtent().getXMax(), 1e-9);
            assertEquals(39, dataset.getRasterInfo().getExtent().getYMin(), 1e-9);
        } finally {
            dataset.closeRaster();
        }
    }

    @Test
    void containerWithoutBands() {
        IRasterWorkspace workspace = new RasterFileWorkspace(dir.toString());
        String file = dir.resolve("two.gpkg").toString();
        for (String table : new String[]{"a", "b"}) {
            // APPEND_SUBDATASET=YES adds the second table to the existing file instead of
            // replacing it; each pass opens and closes the file.
            Dataset ds = gdal.GetDriverByName("GPKG").Create(file, 4, 4, 1, gdalconstConstants.GDT_Byte, new String[]{"RASTER_TABLE=" + table, "APPEND_SUBDATASET=YES"});
            ds.SetGeoTransform(new double[]{0, 1, 0, 4, 0, -1});
            ds.delete();
        }
        // two raster tables: the file opens as a container of subdatasets, with no bands
        IRasterDataset dataset = workspace.openRasterDataset(file);
        try {
            // With no bands, the pixel type can't be read from a band, so Unknown is reported.
            assertEquals(0, dataset.getRasterInfo().getBandCount());
            assertEquals(PixelDataType.Unknown, dataset.getRasterInfo().getPixelDataType());
            assertFalse(dataset.getRasterInfo().getHasPyramid());
        } finally {
            dataset.closeRaster();
        }
    }

    @Test
    void notARaster() throws Exception {
        Path text = Files.writeString(dir.resolve("readme.txt"), "no raster");
        assertNull(new RasterFileWorkspace(dir.toString()).openRasterDataset(text.toString()));
        // This workspace does not support creating datasets and throws rather than returning null.
        assertThrows(UnsupportedOperationException.class, () -> new RasterFileWorkspace(dir.toString()).createRasterDataset(new RasterInfo()));
    }
}
