/*
 * Builds the shared test GeoTIFF with GDAL's GTiff driver in the given directory and returns its
 * path.
 */
package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.gdalFunc;

import java.nio.file.Path;

import org.gdal.gdal.Band;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.Driver;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.gdal.osr.SpatialReference;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A 20 x 10 one-band Byte GeoTIFF in EPSG:4326: origin (100, 40), pixel 0.5 degree, pixel value
 * = column index (0..19), so min 0, max 19, mean 9.5.
 */
final class RasterTestData {

    static String createTiff(Path dir) {
        // Fails fast with a clear message when GDAL natives are missing, instead of failing inside
        // the driver calls.
        assertTrue(gdalFunc.isAvailable(), "GDAL natives");
        String file = dir.resolve("small.tif").toString();
        Driver driver = gdal.GetDriverByName("GTiff");
        Dataset ds = driver.Create(file, 20, 10, 1, gdalconstConstants.GDT_Byte);
        // Origin x 100, pixel width 0.5, no rotation, origin y 40, pixel height -0.5, so the 10
        // rows reach down to y 35.
        ds.SetGeoTransform(new double[]{100, 0.5, 0, 40, 0, -0.5});
        SpatialReference sr = new SpatialReference();
        sr.ImportFromEPSG(4326);
        ds.SetProjection(sr.ExportToWkt());
        Band band = ds.GetRasterBand(1);
        byte[] row = new byte[20];
        for (int col = 0; col < 20; col++) {
            row[col] = (byte) col;
        }
        for (int r = 0; r < 10; r++) {
            // Every row gets the same 20 values, so each column holds one constant value in all 10
            // rows.
            band.WriteRaster(0, r, 20, 1, row);
        }
        ds.FlushCache();
        // delete() closes the dataset, so the file is complete before callers open it.
        ds.delete();
        return file;
    }

    private RasterTestData() {
    }
}
