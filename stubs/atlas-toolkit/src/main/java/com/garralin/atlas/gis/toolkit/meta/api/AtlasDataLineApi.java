package com.garralin.atlas.gis.toolkit.meta.api;

import com.garralin.atlas.gis.toolkit.meta.bean.ProgressTracker;
import com.garralin.atlas.gis.toolkit.meta.store.AtlasStore;
import com.garralin.atlas.gis.toolkit.meta.store.AtlasStore.Location;

import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.gdal.gdal.gdal;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;

/**
 * Stand-in for the Atlas GIS toolkit's data line: copies one feature class from a source to a
 * target, each named by a format and a URL (see {@link AtlasStore#locate}), on the given executor,
 * and returns once the copy is done (the callers zip, list or report the result right after the
 * call); a failed copy is thrown. A target feature class that exists is replaced.
 */
public final class AtlasDataLineApi {

    private AtlasDataLineApi() {
    }

    public static void runDataLineTask(String inputFormat, String inputUrl, Map<String, Object> inputParams,
                                       String outputFormat, String outputUrl, Map<String, Object> outputParams,
                                       ExecutorService executorService, ProgressTracker progressTracker) {
        Location source = AtlasStore.locate(inputFormat, inputUrl);
        Location target = AtlasStore.locate(outputFormat, outputUrl);
        java.util.concurrent.Future<?> task = executorService.submit(() -> {
            try {
                copy(source, target, progressTracker);
                progressTracker.finish(null);
            } catch (RuntimeException e) {
                progressTracker.finish(e.getMessage());
            }
        });
        try {
            task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (progressTracker.getError() != null) {
            throw new IllegalStateException(progressTracker.getError());
        }
    }

    private static void copy(Location source, Location target, ProgressTracker progressTracker) {
        DataSource input = ogr.Open(source.connection, 0);
        if (input == null) {
            throw new IllegalStateException("cannot open " + source.connection + ": " + gdal.GetLastErrorMsg());
        }
        try {
            Layer layer = input.GetLayerCount() == 1 && !"PostgreSQL".equals(source.driver) && !"GPKG".equals(source.driver)
                    && !"OpenFileGDB".equals(source.driver) ? input.GetLayer(0) : input.GetLayerByName(source.layer);
            if (layer == null) {
                throw new IllegalStateException("no feature class " + source.layer + " in " + source.connection);
            }
            DataSource output = AtlasStore.openForWrite(target);
            try {
                int existing = AtlasStore.layerIndex(output, target.layer);
                if (existing >= 0 && output.DeleteLayer(existing) != 0) {
                    throw new IllegalStateException("cannot replace " + target.layer);
                }
                Layer copied = output.CopyLayer(layer, target.layer);
                if (copied == null) {
                    throw new IllegalStateException("copy to " + target.layer + " failed: " + gdal.GetLastErrorMsg());
                }
                progressTracker.setCopied(copied.GetFeatureCount());
            } finally {
                output.delete();
            }
        } finally {
            input.delete();
        }
    }
}
