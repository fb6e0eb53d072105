/*
 * Opens rasters from a folder or connection through GDAL and wraps each opened Dataset in a
 * GdalRasterDataset that refers back to this workspace. Both constructors first check that the
 * native GDAL library is available, and any open options given at construction are passed to every
 * open. Creating rasters is not supported.
 */
package com.garralin.adf.gis.raster;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.raster.info.RasterInfo;
import com.garralin.atlas.license.authorize.LicenseCheck;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.gdal.gdal.Dataset;
import org.gdal.gdal.gdal;
import org.gdal.gdalconst.gdalconstConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 栅格工作空间
 *    文件夹下的栅格文件
 */
public class RasterFileWorkspace implements IRasterWorkspace {

    private final static Logger LOGGER = LoggerFactory.getLogger(RasterFileWorkspace.class);

    static{
        // Runs once when the class is initialised and holds LicenseCheck's class lock while the
        // GIS module license is checked.
        synchronized (LicenseCheck.class){
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
        }
    }

    //文件夹名称
    private String path;
    //打开选项，如底层驱动名、账号、密码、端口等信息
    private Map options;

    /**
     * 文件工作空间
     * @param foldePath     文件夹地址
     */
    public RasterFileWorkspace(String foldePath){
        if(!gdalFunc.isAvailable()){
            throw new UnsatisfiedLinkError("Native library load failed.");
        }
        this.path = foldePath;
    }

    /**
     * 数据库形式的工作空间
     * @param connection    原始连接字符串
     * @param userName      用户名
     * @param password      密码
     * @param options 打开选项，如底层驱动名、账号、密码、端口等信息
     */
    public RasterFileWorkspace(String connection, String userName, String password, Map<String, String> options){
        if(!gdalFunc.isAvailable()){
            throw new UnsatisfiedLinkError("Native library load failed.");
        }
        // Only connection and options are stored; this object does not keep userName or password.
        this.path = connection;
        this.options = options;
    }

    @Override
    public String getPath(){
        return this.path;
    }

    @Override
    public IRasterDataset openRasterDataset(String datasetName) {
        Vector<String> v_option = null;
        if(options != null){
            // Each entry becomes a KEY=VALUE open option, so a map entry A -> 1 gives "A=1"; with
            // no options a null list is passed, meaning no open options.
            v_option = new Vector<String>();
            Iterator it = options.keySet().iterator();
            while (it.hasNext()){
                Object key = it.next();
                v_option.add(key + "=" + options.get(key));
            }
        }
        /**此处打开datasetName路径指定的数据集，如tif,img等文件*/
        Dataset gdalRaster = gdal.OpenEx(datasetName, gdalconstConstants.OF_RASTER | gdalconstConstants.OF_READONLY, null, v_option);
        if(gdalRaster != null){
            File file = new File(datasetName);
            String rasterName = file.getName();
            // An ESRI Grid is opened through its hdr.adf file, so the grid takes its folder's
            // name; for example, .../dem/hdr.adf gives dem.
            if(rasterName.equalsIgnoreCase("hdr.adf")){//如果ESRI Grid栅格，取所在目录名
                rasterName = file.getParentFile().getName();
            }
            return new GdalRasterDataset(this, rasterName, datasetName, gdalRaster);
        }
        return null;
    }

    @Override
    public IRasterDataset createRasterDataset(RasterInfo iRasterInfo) {
        throw new UnsupportedOperationException("暂不支持创建栅格数据");
    }
}
