/*
 * Wraps an open GDAL dataset as a raster of a workspace and keeps its metadata in a RasterInfo
 * that the constructor builds once through readRasterInfo. That pass reads size, band count, pixel
 * type, overviews, per-band no-data values, extent, spatial reference and any statistics GDAL
 * already stores, without scanning pixels. calculateStatisticInfo and defineNoDataValue write to
 * the dataset and then replace the matching parts of the cached info. Every method works on the
 * one GDAL handle, so closeRaster must come last; the handle given out by getRaster is released
 * with it.
 */
package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.adf.gis.raster.info.RasterInfo;
import com.garralin.adf.gis.raster.info.RasterStatisticInfo;
import com.garralin.adf.gis.raster.info.Size;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.gdal.gdal.Band;
import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;

/**
 * 基于GDAL的影像文件数据集
 */
class RasterFileDataset implements IRasterDataset {
    /**
     * 影像名称
     */
    protected String name;

    /**
     * 影像文件全路径
     */
    protected String fileFullName;

    /**
     * Workspace this raster belongs to, kept as given by the constructor.
     */
    protected IRasterWorkspace workspace;

    /**
     * 影像基本信息
     */
    private RasterInfo rasterInfo;

    /**
     * Open GDAL handle shared by every method; GDAL numbers its bands from 1, which is why each
     * band loop asks for band i + 1.
     */
    private Dataset gdalRaster;

    /**
     * gdalRaster must be assigned before readRasterInfo runs, since all of the cached info is read
     * from it.
     */
    protected RasterFileDataset(IRasterWorkspace workspace, String name, String rasterFile, Dataset gdalRaster) {
        this.name = name;
        this.fileFullName = rasterFile;
        this.workspace = workspace;
        this.gdalRaster = gdalRaster;
        readRasterInfo(rasterFile);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public RasterInfo getRasterInfo() {
        return rasterInfo;
    }

    @Override
    public Dataset getRaster() {
        return gdalRaster;
    }

    @Override
    public boolean saveAs(String newRasterPath) {
        // With null options, Translate copies the whole dataset, bands and georeferencing
        // included, to newRasterPath; a null result means the copy failed and false is returned.
        Dataset newRaster = gdal.Translate(newRasterPath, gdalRaster, null);
        if (newRaster == null) {
            return false;
        }
        // The copy is closed at once so GDAL finishes writing the file; this object still refers
        // to the source dataset.
        newRaster.delete();
        return true;
    }

    @Override
    public void closeRaster() {
        //关闭数据集
        gdalRaster.delete();
    }

    @Override
    public boolean calculateStatisticInfo(boolean bExistsSkip) {
        // Recomputation is skipped only when the caller asks for it and every band already holds
        // stored statistics.
        if (bExistsSkip && rasterInfo.getStatisticInfos() != null && hasStoredStatistics()) {
            return true;
        }

        // ComputeStatistics with false asks for exact values from a full pixel scan, not an
        // approximation, and fills the four one-element arrays as output parameters; the array
        // length comes from the cached band count, which readRasterInfo took from this same
        // dataset.
        RasterStatisticInfo[] statisticInfos = new RasterStatisticInfo[rasterInfo.getBandCount()];
        //逐波段计算统计信息
        for (int i = 0; i < gdalRaster.getRasterCount(); i++) {
            double[] min = new double[1];
            double[] max = new double[1];
            double[] mean = new double[1];
            double[] stddev = new double[1];
            gdalRaster.GetRasterBand(i + 1).ComputeStatistics(false, min, max, mean, stddev);

            RasterStatisticInfo statisticInfo = new RasterStatisticInfo();
            statisticInfo.setMinValue(min[0]);
            statisticInfo.setMaxValue(max[0]);
            statisticInfo.setMeanValue(mean[0]);
            statisticInfo.setStdValue(stddev[0]);

            statisticInfos[i] = statisticInfo;
        }

        //刷新影像信息
        rasterInfo.setStatisticInfos(statisticInfos);

        return true;
    }

    /**
     * With force set to false, GetStatistics only reports statistics the band already holds and
     * returns a code other than CE_None instead of scanning; the first band without them gives
     * false, and a raster with no bands gives true. One scratch array takes all four outputs
     * because only the return code is used.
     */
    private boolean hasStoredStatistics() {
        for (int i = 0; i < gdalRaster.getRasterCount(); i++) {
            double[] value = new double[1];
            if (gdalRaster.GetRasterBand(i + 1).GetStatistics(false, false, value, value, value, value) != gdalconstConstants.CE_None) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean defineNoDataValue(Double dNoDataValue) {
        //设置nodata值
        for (int i = 0; i < gdalRaster.getRasterCount(); i++) {
            // SetNoDataValue takes a primitive double, so a null dNoDataValue unboxes into a
            // NullPointerException before any band is changed.
            gdalRaster.GetRasterBand(i + 1).SetNoDataValue(dNoDataValue);
        }

        //刷新影像信息
        Double[] noDataValues = new Double[rasterInfo.getBandCount()];
        Arrays.fill(noDataValues, dNoDataValue);
        rasterInfo.setInvalidValue(noDataValues);
        return true;
    }

    /**
     * 读取影像基础信息
     * @param rasterFile 影像文件路径
     */
    private void readRasterInfo(String rasterFile) {
        // A fresh RasterInfo replaces any earlier one, so the cache never keeps values from before
        // this read.
        rasterInfo = new RasterInfo();

        //基本信息
        rasterInfo.setRasterPath(rasterFile);
        rasterInfo.setWidth(gdalRaster.GetRasterXSize());
        rasterInfo.setHeight(gdalRaster.GetRasterYSize());
        rasterInfo.setBandCount(gdalRaster.GetRasterCount());
        // Pixel type and overviews are read from band 1 only and treated as valid for every band.
        // A raster with no bands, such as a container of subdatasets, gets Unknown and none.
        int dataType = gdalRaster.GetRasterCount() > 0 ? gdalRaster.GetRasterBand(1).GetRasterDataType() : gdalconstConstants.GDT_Unknown;
        rasterInfo.setPixelDataType(convertPixelType(dataType));

        // 金字塔
        int pyramidCount = gdalRaster.GetRasterCount() > 0 ? gdalRaster.GetRasterBand(1).GetOverviewCount() : 0;
        rasterInfo.setHasPyramid(pyramidCount > 0);
        rasterInfo.setPyramidLevel(pyramidCount);
        if (pyramidCount > 0) {
            // Each overview level has its own size, listed in GDAL's overview order for band 1.
            List<Size> pyramidSizes = new ArrayList<Size>();
            for (int i = 0; i < pyramidCount; i++) {
                Band pyrBand = gdalRaster.GetRasterBand(1).GetOverview(i);
                pyramidSizes.add(new Size(pyrBand.getXSize(), pyrBand.getYSize()));
            }
            rasterInfo.setPyramidSizes(pyramidSizes);
        }

        // 无效值
        boolean hasNoDataValue = false;
        // A band with no no-data value leaves its one-element Double array holding null, which is
        // stored as is; hasNoDataValue turns true if any band has one, so bands [null, 0.0] give
        // true.
        Double[] noDataValues = new Double[gdalRaster.getRasterCount()];
        for (int i = 0; i < gdalRaster.getRasterCount(); i++) {
            Double[] nodata = new Double[1];
            gdalRaster.GetRasterBand(i + 1).GetNoDataValue(nodata);
            noDataValues[i] = nodata[0];
            hasNoDataValue = hasNoDataValue || nodata[0] != null;
        }
        rasterInfo.setHasInvalidValue(hasNoDataValue);
        rasterInfo.setInvalidValue(noDataValues);

        //地理信息
        double[] geoTransform = gdalRaster.GetGeoTransform();
        rasterInfo.setXResolution(geoTransform[1]);
        rasterInfo.setYResolution(geoTransform[5]);
        double x1 = geoTransform[0];
        double y1 = geoTransform[3];
        double x2 = x1 + gdalRaster.getRasterXSize() * geoTransform[1] + gdalRaster.getRasterYSize() * geoTransform[2];
        double y2 = y1 + gdalRaster.getRasterXSize() * geoTransform[4] + gdalRaster.getRasterYSize() * geoTransform[5];
        rasterInfo.setExtent(GeometryFunc.createEnvelope(x1, y2, x2, y1));
        // The spatial reference stays unset when the dataset carries none.
        if (gdalRaster.GetSpatialRef() != null) {
            rasterInfo.setSpatialReferenceSystem(SpatialReferenceSystemFunc.createSpatialReferenceByObject(gdalRaster.GetSpatialRef()));
        }

        //统计信息
        RasterStatisticInfo[] statisticInfos = new RasterStatisticInfo[rasterInfo.getBandCount()];
        for (int i = 0; i < gdalRaster.getRasterCount(); i++) {
            double[] min = new double[1];
            double[] max = new double[1];
            double[] mean = new double[1];
            double[] stddev = new double[1];
            gdalRaster.GetRasterBand(i + 1).GetStatistics(false, false, min, max, mean, stddev);

            RasterStatisticInfo statisticInfo = new RasterStatisticInfo();
            statisticInfo.setMinValue(min[0]);
            statisticInfo.setMaxValue(max[0]);
            statisticInfo.setMeanValue(mean[0]);
            statisticInfo.setStdValue(stddev[0]);

            statisticInfos[i] = statisticInfo;
        }
        rasterInfo.setStatisticInfos(statisticInfos);
    }

    /**
     * Compares the GDAL type code against each known constant in turn; a code that matches none of
     * them keeps the initial Unknown.
     */
    private static PixelDataType convertPixelType(int dataType) {
        PixelDataType pixelDataTypeEnum = PixelDataType.Unknown;
        if (dataType == gdalconstConstants.GDT_Byte) {
            pixelDataTypeEnum = PixelDataType.Byte;
        } else if (dataType == gdalconstConstants.GDT_CFloat32) {
            pixelDataTypeEnum = PixelDataType.CFloat32;
        } else if (dataType == gdalconstConstants.GDT_CFloat64) {
            pixelDataTypeEnum = PixelDataType.CFloat64;
        } else if (dataType == gdalconstConstants.GDT_CInt16) {
            pixelDataTypeEnum = PixelDataType.CInt16;
        } else if (dataType == gdalconstConstants.GDT_CInt32) {
            pixelDataTypeEnum = PixelDataType.CInt32;
        } else if (dataType == gdalconstConstants.GDT_Float32) {
            pixelDataTypeEnum = PixelDataType.Float32;
        } else if (dataType == gdalconstConstants.GDT_Float64) {
            pixelDataTypeEnum = PixelDataType.Float64;
        } else if (dataType == gdalconstConstants.GDT_Int16) {
            pixelDataTypeEnum = PixelDataType.Int16;
        } else if (dataType == gdalconstConstants.GDT_Int32) {
            pixelDataTypeEnum = PixelDataType.Int32;
        } else if (dataType == gdalconstConstants.GDT_TypeCount) {
            pixelDataTypeEnum = PixelDataType.TypeCount;
        } else if (dataType == gdalconstConstants.GDT_UInt16) {
            pixelDataTypeEnum = PixelDataType.UInt16;
        } else if (dataType == gdalconstConstants.GDT_UInt32) {
            pixelDataTypeEnum = PixelDataType.UInt32;
        } else if (dataType == gdalconstConstants.GDT_Unknown) {
            pixelDataTypeEnum = PixelDataType.Unknown;
        }
        return pixelDataTypeEnum;
    }
}
