/*
 * Holds a raster's description: dimensions, band count, resolution, pixel type, nodata values,
 * pyramid levels, extent, spatial reference, band statistics and storage location. Lombok @Data
 * generates the accessors, equals, hashCode and toString.
 */
package com.garralin.adf.gis.raster.info;

import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import lombok.Data;

import java.util.List;

@Data
public class RasterInfo {
    private String rasterPath;
    private Integer height;
    private Integer width;
    private Integer bandCount;
    private Double xResolution;
    private Double yResolution;
    private PixelDataType pixelDataType;
    private Boolean hasInvalidValue;
    private Double[] invalidValue;
    private Integer pyramidLevel;
    private Boolean hasPyramid;
    private List<Size> pyramidSizes;
    private IEnvelope extent;
    private ISpatialReferenceSystem spatialReferenceSystem;
    private RasterStatisticInfo[] statisticInfos;
    private RasterStorageInfo storageInfo;
}
