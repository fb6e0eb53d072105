/*
 * Wraps one open GDAL Dataset and builds a RasterInfo snapshot of it in the constructor: size,
 * band count, pixel type and pyramids taken from band 1, per-band nodata values, extent from the
 * geotransform, spatial reference, and any statistics GDAL already has stored.
 * calculateStatisticInfo and defineNoDataValue write to the bands and then update that same
 * RasterInfo, so it remains the record callers read. The Dataset belongs to this object until
 * closeRaster releases it, and no method may touch the raster after that call. saveAs copies the
 * dataset to a new path and leaves this one open.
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
 * 基于Gdal的栅格数据实现
 */
public class GdalRasterDataset implements IRasterDataset {

    //数据集名称
    protected String name;
    //全名
    //    对于单波段tif文件而言：就是指tif文件
    //    对于多波段lan文件而言，就是指lan文件
    //    对于ecw文件而言：就是指ecw文件
    //    对于EsriGrid文件而言：就是指hdr.adf文件
    protected String fullName;

    //参考到父工作空间
    protected IRasterWorkspace workspace;

    //对底层栅格的引用
    private Dataset raster;

    /**
     * Filled once by initRasterInfo; later calls only replace its statistics and invalid values,
     * and it is never rebuilt from the dataset.
     */
    private RasterInfo rasterInfo;

    /**
     * 栅格数据
     * @param workspace     工作空间
     * @param rasterName    数据集名称
     * @param rasterPath    数据路径
     * @param gdalRaster    数据集
     */
    public GdalRasterDataset(IRasterWorkspace workspace, String rasterName,
                             String rasterPath, Dataset gdalRaster){
        this.name = rasterName;
        this.fullName = rasterPath;
        this.workspace = workspace;
        this.raster = gdalRaster;//打开数据集，结束前要关闭
        // Must run after raster is assigned, because every value in the snapshot is read from that
        // Dataset.
        initRasterInfo(rasterPath);
    }

    @Override
    public Dataset getRaster() {
        return raster;
    }

    @Override
    public String getName(){
        return this.name;
    }

    @Override
    public String getFullName(){
        return this.fullName;
    }

    @Override
    public RasterInfo getRasterInfo() {
        return rasterInfo;
    }

    @Override
    public void closeRaster() {
        // Releases the native GDAL handle; after this the Dataset must not be used, either by this
        // object or by callers that got it from getRaster.
        this.raster.delete();
    }

    @Override
    public boolean calculateStatisticInfo(boolean bExistsSkip){
        //如果已经进行过了统计计算，直接返回
        if(bExistsSkip && rasterInfo.getStatisticInfos() != null){
            return true;
        }

        // Sized from the band count captured at construction, which matches
        // raster.getRasterCount() in the loop; slot i holds band i + 1 because GDAL numbers bands
        // from 1.
        RasterStatisticInfo[] statisticInfos = new RasterStatisticInfo[rasterInfo.getBandCount()];

        //对每个波段进行统计计算
        for(int i = 0; i < raster.getRasterCount(); i++){
            double[] dMin = new double[1];
            double[] dMax = new double[1];
            double[] dMean = new double[1];
            double[] dStdDev = new double[1];
            // Approximate mode may compute from a subset of pixels, so the values can differ from
            // an exact scan of the band.
            int res = raster.GetRasterBand(i + 1).ComputeStatistics(
                    true, //近似计算。对影像内的数据进行抽稀计算，计算速度更快。
                    dMin, //返回波段像元最小值
                    dMax, //返回波段像元最大值
                    dMean, //返回波段像元平均值
                    dStdDev);//返回波段像元标准方差
            if(res != gdalconstConstants.CE_None) {
                // A failure on any band discards the whole array, so rasterInfo keeps whatever
                // statistics it had before and the bands already computed in this call are lost.
                return false;
            }
            RasterStatisticInfo statisticInfo = new RasterStatisticInfo();
            statisticInfo.setMinValue(dMin[0]);
            statisticInfo.setMaxValue(dMax[0]);
            statisticInfo.setMeanValue(dMean[0]);
            statisticInfo.setStdValue(dStdDev[0]);
            //设置到rasterInfo中
            statisticInfos[i] = statisticInfo;
        }
        // Only reached when every band succeeded, so an array stored by this method has no empty
        // slots.
        rasterInfo.setStatisticInfos(statisticInfos);
        return true;
    }

    @Override
    public boolean defineNoDataValue(Double noDataValue) {
        // Applies the same value to every band, numbered from 1.
        for(int i = 0; i < raster.getRasterCount(); i++){
            raster.GetRasterBand(i + 1).SetNoDataValue(noDataValue);
        }
        // Mirrors the change into rasterInfo so its per-band invalid values match the bands; the
        // method always returns true.
        Double[] invalidValues = new Double[rasterInfo.getBandCount()];
        Arrays.fill(invalidValues, noDataValue);
        rasterInfo.setInvalidValue(invalidValues);
        return true;
    }

    @Override
    public boolean saveAs(String newRasterPath) {
        // Null options let GDAL apply its default translation settings. The returned copy is
        // deleted at once, which closes it and flushes it to newRasterPath; only a null result
        // counts as failure.
        Dataset newRaster = gdal.Translate(newRasterPath, raster, null);
        if(newRaster != null){
            newRaster.delete();
            return true;
        }else{
            return false;
        }
    }

    //region private functions

    /**
     * 初始化栅格信息
     * @param rasterPath
     */
    private void initRasterInfo(String rasterPath) {
        //初始化栅格信息
        this.rasterInfo = new RasterInfo();
        rasterInfo.setRasterPath(rasterPath);
        rasterInfo.setWidth(raster.GetRasterXSize());
        rasterInfo.setHeight(raster.GetRasterYSize());
        rasterInfo.setBandCount(raster.GetRasterCount());
        // The pixel type and pyramids are read from band 1 only, so all bands are taken to share
        // them. A dataset with no bands, such as a container of subdatasets, gets Unknown and none.
        int iDataType = raster.GetRasterCount() > 0 ? raster.GetRasterBand(1).GetRasterDataType() : gdalconstConstants.GDT_Unknown;
        rasterInfo.setPixelDataType(toPixelDataType(iDataType));

        //是否有金字塔
        int overviewCount = raster.GetRasterCount() > 0 ? raster.GetRasterBand(1).GetOverviewCount() : 0;
        // hasPyramid and pyramidLevel both come from band 1's overview count; pyramidSizes is set
        // only when there is at least one level, so a raster without overviews keeps the default.
        rasterInfo.setHasPyramid(overviewCount > 0);
        rasterInfo.setPyramidLevel(overviewCount);
        if(overviewCount > 0){
            List<Size> pyramidSizes = new ArrayList<>();
            for(int i = 0; i < overviewCount; i++){
                // Overviews are indexed from 0, unlike bands; each entry records that level's
                // width and height in pixels.
                Band band = raster.GetRasterBand(1).GetOverview(i);
                pyramidSizes.add(new Size(band.getXSize(), band.getYSize()));
            }
            rasterInfo.setPyramidSizes(pyramidSizes);
        }

        //noData值情况，一个波段一个值
        boolean bHasNoDataValue = false;
        Double[] invalidValue = new Double[raster.getRasterCount()];
        for(int i = 0; i < raster.getRasterCount(); i++){
            Double[] pNoData = new Double[1];
            // The GDAL Java binding leaves null in pNoData[0] when a band has no nodata value, so
            // invalidValue can mix numbers and nulls, and the flag becomes true if at least one
            // band has a value.
            raster.GetRasterBand(i + 1).GetNoDataValue(pNoData);
            invalidValue[i] = pNoData[0];
            bHasNoDataValue = bHasNoDataValue || (pNoData[0] != null);
        }
        rasterInfo.setHasInvalidValue(bHasNoDataValue);
        rasterInfo.setInvalidValue(invalidValue);

        //地理坐标
        //下标0：最小x坐标
        //下标1：X方向分辨率
        //下标2：0.0 //下标4和下标2是旋转参数
        //下标3：最大y坐标
        //下标4：0.0
        //下标5：Y方向分辨率，负数表示y增量
        double[] transforms = raster.GetGeoTransform();
        // The raw coefficients are stored, so the Y resolution is normally negative for a north-up
        // raster.
        rasterInfo.setXResolution(transforms[1]);
        rasterInfo.setYResolution(transforms[5]);
        double minX = transforms[0];
        double maxY = transforms[3];
        // The far corner is the pixel edge at column XSize and row YSize, with the rotation terms
        // included. Example: geotransform [100, 2, 0, 500, 0, -2] on a 10 x 5 raster gives maxX =
        // 100 + 10*2 + 5*0 = 120 and minY = 500 + 10*0 + 5*(-2) = 490.
        double maxX = transforms[0] + raster.getRasterXSize() * transforms[1] + raster.getRasterYSize() * transforms[2];
        double minY = transforms[3] + raster.getRasterXSize() * transforms[4] + raster.getRasterYSize() * transforms[5];
        rasterInfo.setExtent(GeometryFunc.createEnvelope(minX, minY, maxX, maxY));

        //空间参考
        if(raster.GetSpatialRef() != null){
            // Without a spatial reference the field in rasterInfo is left unset.
            rasterInfo.setSpatialReferenceSystem(SpatialReferenceSystemFunc.createSpatialReferenceByObject(raster.GetSpatialRef()));
        }

        //基本统计信息
        boolean bOk = true;
        RasterStatisticInfo[] statisticInfos = new RasterStatisticInfo[rasterInfo.getBandCount()];
        for(int i = 0; i < raster.getRasterCount(); i++){
            double[] dMin = new double[1];
            double[] dMax = new double[1];
            double[] dMean = new double[1];
            double[] dStdDev = new double[1];
            // With approx and force both false, GDAL returns only statistics it already has stored
            // and does not scan pixels. When none are stored the call does not return CE_None, so
            // opening stays cheap and the statistics simply stay unset.
            int res = raster.GetRasterBand(i + 1).GetStatistics(
                    false,//approx
                    false, //force
                    dMin, //返回波段像元最小值
                    dMax, //返回波段像元最大值
                    dMean, //返回波段像元平均值
                    dStdDev);//返回波段像元标准方差
            if(res != gdalconstConstants.CE_None) {
                bOk = false;
                break;
            }
            //如果结果的max小于min，则认为异常
            if(dMax[0] < dMin[0]) {
                // A max below min is treated as unusable stored statistics, and like any failure
                // it leaves the statistics unset for all bands.
                bOk = false;
                break;
            }
            RasterStatisticInfo statisticInfo = new RasterStatisticInfo();
            statisticInfo.setMinValue(dMin[0]);
            statisticInfo.setMaxValue(dMax[0]);
            statisticInfo.setMeanValue(dMean[0]);
            statisticInfo.setStdValue(dStdDev[0]);
            //设置到rasterInfo中
            statisticInfos[i] = statisticInfo;
        }
        // Statistics are stored only if every band passed and partial results are dropped, so a
        // null value tells calculateStatisticInfo that it has to compute them.
        if(bOk){
            rasterInfo.setStatisticInfos(statisticInfos);
        }
    }

    /**
     * 数据类型转换
     * @param iDataType     gdal数据类型
     * @return              内部数据类型
     */
    private static PixelDataType toPixelDataType(int iDataType){
        // Starts as Unknown, so any GDAL code that none of the branches below matches comes back
        // as Unknown.
        PixelDataType rdt = PixelDataType.Unknown;
        if (iDataType == gdalconstConstants.GDT_Byte)
        {
            rdt = PixelDataType.Byte;
        }
        else if (iDataType == gdalconstConstants.GDT_CFloat32)
        {
            rdt = PixelDataType.CFloat32;
        }
        else if (iDataType == gdalconstConstants.GDT_CFloat64)
        {
            rdt = PixelDataType.CFloat64;
        }
        else if (iDataType == gdalconstConstants.GDT_CInt16)
        {
            rdt = PixelDataType.CInt16;
        }
        else if (iDataType == gdalconstConstants.GDT_CInt32)
        {
            rdt = PixelDataType.CInt32;
        }
        else if (iDataType == gdalconstConstants.GDT_Float32)
        {
            rdt = PixelDataType.Float32;
        }
        else if (iDataType == gdalconstConstants.GDT_Float64)
        {
            rdt = PixelDataType.Float64;
        }
        else if (iDataType == gdalconstConstants.GDT_Int16)
        {
            rdt = PixelDataType.Int16;
        }
        else if (iDataType == gdalconstConstants.GDT_Int32)
        {
            rdt = PixelDataType.Int32;
        }
        else if (iDataType == gdalconstConstants.GDT_TypeCount)
        {
            // TypeCount is GDAL's count of pixel types rather than a real pixel type, yet it is
            // passed through as its own value.
            rdt = PixelDataType.TypeCount;
        }
        else if (iDataType == gdalconstConstants.GDT_UInt16)
        {
            rdt = PixelDataType.UInt16;
        }
        else if (iDataType == gdalconstConstants.GDT_UInt32)
        {
            rdt = PixelDataType.UInt32;
        }
        else if (iDataType == gdalconstConstants.GDT_Unknown)
        {
            rdt = PixelDataType.Unknown;
        }
        return rdt;
    }

    //endregion
}
