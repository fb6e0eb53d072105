/*
 * Clips one or more raster files to a polygon boundary and reprojects the result to a given EPSG
 * code. The boundary is written to a temporary shapefile and passed to GDAL warp as a cutline. The
 * two shorter overloads fill in defaults and hand off to the full method. That method opens every
 * source read-only, writes the cutline, builds the warp arguments and runs the warp. A finally
 * block then releases the opened datasets and deletes the temporary shapefile. An optional
 * RasterProgressCallback supplies progress reports and cancellation.
 */
package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.WarpOptions;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.Feature;
import org.gdal.ogr.FeatureDefn;
import org.gdal.ogr.Geometry;
import org.gdal.ogr.Layer;
import org.gdal.ogr.ogr;
import org.gdal.osr.SpatialReference;

public class RasterProcessFunc {

    /**
     * 栅格文件裁剪输出
     * @param srcFilePaths 源raster文件
     * @param targetFilePath 输出raster文件
     * @param clipGeometry 裁剪边界
     * @param targetSrid 输出影像srid
     * @param nodataValue 裁剪输出raster的无效值
     * @return 执行结果
     */
    public static boolean clipRasterFile(List<String> srcFilePaths,  String targetFilePath, IGeometry clipGeometry,int targetSrid,Double nodataValue){
       // Passing -1 as the resolution makes the full method skip the -tr option, so GDAL chooses
       // the output pixel size.
       return clipRasterFile(srcFilePaths,targetFilePath,clipGeometry,targetSrid,-1,nodataValue);
    }

    /**
     * 栅格文件裁剪输出
     * @param srcFilePaths 源raster文件
     * @param targetFilePath 输出raster文件
     * @param clipGeometry 裁剪边界
     * @param targetSrid 输出影像srid
     * @param targetResolution 输出影像分辨率
     * @return 执行结果
     */
    public static boolean clipRasterFile(List<String> srcFilePaths,  String targetFilePath, IGeometry clipGeometry, int targetSrid, double targetResolution, Double nodataValue){
       // A null callback makes the warp run with no progress reports and no way to cancel.
       return clipRasterFile(srcFilePaths,targetFilePath,clipGeometry,targetSrid,targetResolution,nodataValue,null);
    }

     /**
     * 栅格文件裁剪输出
     * @param srcFilePaths 源raster文件
     * @param targetFilePath 输出raster文件
     * @param clipGeometry 裁剪边界
     * @param targetSrid 输出影像srid
     * @param targetResolution 输出影像分辨率
     * @param progressCallback 栅格裁剪进度
     * @return 执行结果
     */
    public static boolean clipRasterFile(List<String> srcFilePaths, String targetFilePath, IGeometry clipGeometry, int targetSrid, double targetResolution, Double nodataValue, RasterProgressCallback progressCallback){
        // A missing native GDAL library raises an Error here instead of making the method return
        // false.
        if(!gdalFunc.isAvailable()){
            throw new UnsatisfiedLinkError("Native library load failed.");
        }
        List<Dataset> datasets=new ArrayList<>();
        String shpPath=null;
        try {
            for (String srcFilePath : srcFilePaths) {
                // An unreadable source aborts the whole clip with an exception. Datasets opened
                // before it are already in the list, so the finally block still releases them.
                Dataset dataset = gdal.Open(srcFilePath, gdalconstConstants.GA_ReadOnly);
                if(dataset==null){
                    throw new RuntimeException(srcFilePath+" 栅格数据读取失败！");
                }
                datasets.add(dataset);
            }
            // A random UUID name under the temp directory gives each call its own cutline. The
            // path is assigned before the shapefile is written, so the finally block removes it
            // even if writing fails partway.
            shpPath= Paths.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).toString();
            // The layer name "temp" must match the -cl value below. The cutline is tagged with
            // targetSrid, so clipGeometry coordinates are read as being in the target reference
            // system.
            writeCutlineShapefile(shpPath,"temp",targetSrid,clipGeometry);
            Vector<String> warpArgumentsStrs = new Vector<>();
            warpArgumentsStrs.add("-cutline");
            warpArgumentsStrs.add(shpPath);
            warpArgumentsStrs.add("-cl");
            warpArgumentsStrs.add("temp");
            // The output extent shrinks to the cutline's bounding box instead of following the
            // source extent.
            warpArgumentsStrs.add("-crop_to_cutline");
            warpArgumentsStrs.add("-t_srs");
            warpArgumentsStrs.add("EPSG:"+targetSrid);
            // With no nodata value given, pixels outside the cutline get GDAL's default fill.
            if(nodataValue!=null) {
                warpArgumentsStrs.add("-dstnodata");
                warpArgumentsStrs.add(nodataValue.toString());
            }
            warpArgumentsStrs.add("-r");
            warpArgumentsStrs.add("bilinear");
            // The same value is used for x and y, so pixels are square; for example, 30.0 yields
            // "-tr 30.0 30.0" in target units. A zero or negative value leaves the option out.
            if (targetResolution > 0) {
                warpArgumentsStrs.add("-tr");
                warpArgumentsStrs.add(targetResolution+"");
                warpArgumentsStrs.add(targetResolution+"");
            }
            WarpOptions warpOptions = new WarpOptions(warpArgumentsStrs);

            // All sources are mosaicked into one output file, and the callback's return value can
            // stop the warp early.
            Dataset warpedDs = gdal.Warp(targetFilePath, datasets.toArray(new Dataset[0]), warpOptions,
                    progressCallback == null ? null : progressCallback.getCallback());
            // A null result, from a failure or a cancel, is reported as false rather than thrown.
            if(warpedDs==null){
                return false;
            }
            else{
                // Deleting the returned handle closes the dataset and flushes it, and the file
                // stays at targetFilePath.
                warpedDs.delete();
                return true;
            }
        }
        finally {
            for (Dataset dataset : datasets) {
                dataset.delete();
            }
            if(shpPath!=null){
                // Deletion goes through the shapefile driver, so the data source it created at
                // shpPath is removed as a whole.
                Driver shpDriver = ogr.GetDriverByName("ESRI Shapefile");
                if(shpDriver!=null){
                    shpDriver.DeleteDataSource(shpPath);
                }
            }
        }
    }

    /**
     * Writes clipGeometry as the one feature of a single-layer shapefile tagged with srid. Only
     * Polygon and MultiPolygon geometries are accepted. Each failure after the data source is
     * created deletes its handle before throwing.
     */
    private static void writeCutlineShapefile(String path,String layerName, int srid, IGeometry clipGeometry) {
        ogr.RegisterAll();
        String strDriverName = "ESRI Shapefile";
        Driver driver = ogr.GetDriverByName(strDriverName);
        if (driver == null) {
            throw new RuntimeException(strDriverName+" 驱动不可用");
        }
        DataSource ds = driver.CreateDataSource(path, null);
        if (ds == null) {
            throw new RuntimeException("创建shp失败！");
        }
        //空间参考
        SpatialReference sp=new SpatialReference();
        // A nonzero result means the EPSG code could not be resolved.
        int res = sp.ImportFromEPSG(srid);
        if (res != ogr.OGRERR_NONE) {
            ds.delete();
            throw new RuntimeException(srid + "空间参考创建失败！");
        }
        int wkbType = ogr.wkbPolygon;
        if(clipGeometry.getType()== GeometryType.Polygon){
            wkbType = ogr.wkbPolygon;
        }
        else if(clipGeometry.getType()== GeometryType.MultiPolygon){
            wkbType = ogr.wkbMultiPolygon;
        }
        else{
            ds.delete();
            throw new RuntimeException(clipGeometry.getType()+"不支持的裁切几何类型！");
        }
        Layer layer = ds.CreateLayer(layerName, sp, wkbType, null);
        if (layer == null) {
            System.out.println(gdal.GetLastErrorMsg());
            ds.delete();
            throw new RuntimeException("创建shp失败！");
        }
        FeatureDefn layerDefn = layer.GetLayerDefn();
        Feature feature = new Feature(layerDefn);
        // The geometry passes into OGR through its WKT text.
        feature.SetGeometry(Geometry.CreateFromWkt(clipGeometry.toWkt()));
        layer.CreateFeature(feature);
        // The feature is synced to disk before the handles are released, so gdal.Warp can read it
        // afterwards. The layer is released before its data source.
        ds.SyncToDisk();
        layer.delete();
        ds.delete();
    }
}
