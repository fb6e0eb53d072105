/*
 * Clips one or more rasters to a polygon by writing the polygon to a temporary shapefile and
 * handing that file to gdal.Warp as a cutline. The shapefile goes into a randomly named folder
 * under java.io.tmpdir. The finally block closes every opened source and deletes that folder
 * whether the warp succeeds, fails or throws. The srid given with the geometry is both the
 * cutline's spatial reference and the output projection.
 */
package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.io.File;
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

/**
 * 栅格处理功能
 *
 */
public class RasterProcessFunc {

    /**
     * 栅格裁切
     * @param srcRasterPath     源栅格地址，可多个
     * @param dstRasterPath     目标栅格地址
     * @param clipGeometry      裁切几何
     *                             多面/面
     * @param srid              裁切几何空间参考
     *                             源栅格数据和裁切几何空间参考不一样的情况下，裁切时，将转为srid。
     * @param noDataValue       目标栅格noData值
     *                             null表示不进行设置
     * @return                  是否裁切成功
     */
    public static boolean clipRasterFile(List<String> srcRasterPath,
                                         String dstRasterPath,
                                         IGeometry clipGeometry,
                                         int srid,
                                         Double noDataValue){
        // -1 fails the cellSize > 0 test, so no -tr is passed and gdal.Warp picks the output
        // resolution itself.
        return clipRasterFile(srcRasterPath, dstRasterPath, clipGeometry, srid, -1, noDataValue);
    }

    /**
     * 栅格裁切
     * @param srcRasterPath     源栅格地址，可多个
     * @param dstRasterPath     目标栅格地址
     * @param clipGeometry      裁切几何
     *                             多面/面
     * @param srid              裁切几何空间参考
     *                             源栅格数据和裁切几何空间参考不一样的情况下，裁切时，将转为srid。
     * @param cellSize          输出分辨率
     * @param noDataValue       目标栅格noData值
     *                             null表示不进行设置
     * @return                  是否裁切成功
     */
    public static boolean clipRasterFile(List<String> srcRasterPath,
                                         String dstRasterPath,
                                         IGeometry clipGeometry,
                                         int srid,
                                         double cellSize,
                                         Double noDataValue){
        //检查一下
        if(!gdalFunc.isAvailable()){
            throw new UnsatisfiedLinkError("Native library load failed.");
        }

        List<Dataset> rasters = new ArrayList<>();
        // A random name keeps concurrent calls apart. Given a path with no .shp extension, the
        // shapefile driver creates a folder there and writes the layer inside it as temp.shp plus
        // its companion files.
        String shpPath = Paths.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).toString();
        try{
            //打开数据集
            for(String path : srcRasterPath){//可能有多个栅格数据集
                // Any source that cannot be opened aborts the whole clip; sources opened before it
                // are still closed in the finally block.
                Dataset gdalRaster = gdal.Open(path, gdalconstConstants.GA_ReadOnly);
                if(gdalRaster == null){
                    throw new RuntimeException(path + " 栅格数据读取失败！");
                }
                rasters.add(gdalRaster);
            }

            //写临时文件
            String shpName = "temp";
            writeClipShapefile(shpPath, shpName, srid, clipGeometry);

            //裁切参数
            Vector<String> v_option = new Vector<String>();//参数
            // -cutline names the shapefile folder and -cl picks the layer in it; -crop_to_cutline
            // shrinks the output extent to the cutline's bounds instead of the sources' extent.
            v_option.add("-cutline");
            v_option.add(shpPath);
            v_option.add("-cl");
            v_option.add(shpName);
            v_option.add("-crop_to_cutline");
            v_option.add("-t_srs");
            // Sources are reprojected to srid when their own reference differs.
            v_option.add("EPSG:" + srid);
            if(noDataValue != null){
                v_option.add("-dstnodata");
                v_option.add(noDataValue.toString());
            }
            v_option.add("-r");
            v_option.add("bilinear");
            // The same size is used for x and y; a cellSize of 30 adds "-tr 30.0 30.0", since a
            // double is concatenated with its decimal point.
            if(cellSize > 0){
                v_option.add("-tr");
                v_option.add(cellSize + "");
                v_option.add(cellSize + "");
            }
            WarpOptions warpOptions = new WarpOptions(v_option);

            //裁切
            Dataset dstRaster = gdal.Warp(dstRasterPath, rasters.toArray(new Dataset[0]), warpOptions);
            if(dstRaster == null){
                return false;
            }else{
                // Deleting the returned Dataset closes it, which writes it out to dstRasterPath.
                dstRaster.delete();
                return true;
            }

        }finally {
            //关闭所有数据集
            for(Dataset raster : rasters){
                raster.delete();
            }
            deleteTempFolder(shpPath);
        }
    }

    private static void deleteTempFolder(String path){
        File dir = new File(path);
        // listFiles returns null when the folder was never created, for example when
        // writeClipShapefile threw early. Only direct children are removed, and deletes that do
        // not succeed are ignored.
        File[] files = dir.listFiles();
        if(files != null){
            for(File f : files){
                f.delete();
            }
        }
        dir.delete();
    }

    /**
     * 写临时文件
     * @param shpPath       shp地址
     * @param shpName       shp名称
     * @param srid          裁切几何空间参考
     * @param clipGeometry  裁切几何
     */
    private static void writeClipShapefile(String shpPath, String shpName, int srid, IGeometry clipGeometry){
        // Registers the OGR drivers so that the ESRI Shapefile driver can be found by name.
        ogr.RegisterAll();
        String strDriverName = "ESRI Shapefile";
        Driver drv =  ogr.GetDriverByName(strDriverName);
        if( drv == null ) throw new RuntimeException(strDriverName + " 驱动不可用");
        DataSource ds = drv.CreateDataSource(shpPath, null);
        if(ds == null) {
            throw new RuntimeException("创建shp失败！");
        }
        SpatialReference spr = new SpatialReference();
        // A non-zero result means srid is not a known EPSG code; the data source is closed before
        // throwing.
        int res = spr.ImportFromEPSG(srid);
        if(res != ogr.OGRERR_NONE){
            ds.delete();
            throw new RuntimeException(srid + "空间参考创建失败！");
        }

        int geoType;
        // Only Polygon and MultiPolygon are accepted as cutlines; any other type throws after
        // closing the data source.
        if(clipGeometry.getType() == GeometryType.Polygon){
            geoType = ogr.wkbPolygon;
        }else if(clipGeometry.getType() == GeometryType.MultiPolygon){
            geoType = ogr.wkbMultiPolygon;
        }else {
            ds.delete();
            throw new RuntimeException(clipGeometry.getType() + "不支持的裁切几何类型！");
        }
        Layer layer = ds.CreateLayer(shpName, spr, geoType, null);
        if (layer == null)
        {
            System.out.println(gdal.GetLastErrorMsg());
            throw new RuntimeException("创建shp失败！");
        }
        FeatureDefn featureDefn = layer.GetLayerDefn();
        Feature feature = new Feature(featureDefn);
        // The geometry reaches OGR as WKT; the feature has no attribute fields, only this
        // geometry.
        Geometry geometry = Geometry.CreateFromWkt(clipGeometry.toWkt());
        feature.SetGeometry(geometry);
        layer.CreateFeature(feature);
        // Flushes the feature to disk before the handles are released, so the file is complete
        // when gdal.Warp reads it.
        ds.SyncToDisk();
        layer.delete();
        ds.delete();
    }


}
