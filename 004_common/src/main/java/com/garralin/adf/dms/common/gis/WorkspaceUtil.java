/*
 * Opens or creates feature workspaces for local files by choosing a factory from the lowercased
 * file extension: .mdb goes to the Jackcess factory, .xls, .xlsx and .csv go to the Excel factory,
 * and anything else goes to the OGR factory. Opening resolves the path through UploadPathConfig,
 * but creating uses the given path as it is. readLocalFileGeometry opens a workspace this way and
 * unions the geometry of every feature in the layer named after the file. readRasterInfo opens a
 * raster dataset and returns its info. A null workspace, layer or dataset raises a
 * RuntimeException.
 */
package com.garralin.adf.dms.common.gis;

import com.garralin.adf.dms.common.config.UploadPathConfig;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.excel.ExcelWorkspaceFactory;
import com.garralin.adf.gis.geodb.mdb.MDBJackcessWorkspaceFactory;
import com.garralin.adf.gis.geodb.ogr.OgrWorkspaceFactory;
import com.garralin.adf.gis.raster.IRasterDataset;
import com.garralin.adf.gis.raster.IRasterWorkspace;
import com.garralin.adf.gis.raster.RasterFileWorkspace;
import com.garralin.adf.gis.raster.info.RasterInfo;

/*
 * @description 工作空间工具类
 */
public class WorkspaceUtil {
    // 打开本地文件数据库
    public static IFeatureWorkspace openLocalFileGeodatabase(String filePath){
        // The factories get the resolved full path, while the extension is still read from the
        // path as the caller passed it.
        String fileFullPath = UploadPathConfig.getFullPath(filePath).toString();

        // The comparisons below expect the extension with its leading dot, and lowercasing lets a
        // name such as "DATA.MDB" match ".mdb".
        String ext = FileUtil.getExtension(filePath).toLowerCase();
        IFeatureWorkspace iWorkspace = null;
        if(ext.equals(".mdb")){
            iWorkspace = new MDBJackcessWorkspaceFactory().openWorkspace(fileFullPath, null, null, null);
        }
        else if(ext.equals(".xls")|| ext.equals(".xlsx")||ext.equals(".csv")){
            iWorkspace = new ExcelWorkspaceFactory().openWorkspace(fileFullPath, null, null, null);
        }
        else{
            iWorkspace = new OgrWorkspaceFactory().openWorkspace(fileFullPath, null, null, null);
        }

        if(iWorkspace==null)
            throw new RuntimeException("文件 [" + filePath + "] 打开失败! ");
        return iWorkspace;
    }

    /**
     * Unlike opening, the path is not passed through UploadPathConfig, so the caller must supply a
     * path the factories can use directly.
     */
    public static IFeatureWorkspace createLocalFileGeodatabase(String filePath){
        String ext = FileUtil.getExtension(filePath).toLowerCase();
        IFeatureWorkspace iWorkspace = null;
        if(ext.equals(".mdb")){
            iWorkspace = new MDBJackcessWorkspaceFactory().createWorkspace(filePath, null, null, null);
        }
        else if(ext.equals(".xls")||ext.equals(".xlsx")||ext.equals(".csv")){
            iWorkspace = new ExcelWorkspaceFactory().createWorkspace(filePath, null, null, null);
        }
        else{
            // The OGR branch calls createLocalWorkspace instead of createWorkspace with null
            // arguments.
            iWorkspace = new OgrWorkspaceFactory().createLocalWorkspace(filePath);
        }

        if(iWorkspace == null)
            throw new RuntimeException("文件 [" + filePath + "] 创建失败! ");
        return iWorkspace;
    }

    /*
     * 读取本地文件几何范围：
     * 1)打开本地文件数据库
     * 2)打开要素类图层
     * 3)遍历图层所有要素，计算联合几何范围
     * 4)返回计算结果
     */
    public static IGeometry readLocalFileGeometry(String localfile) {
        IFeatureWorkspace srcWorkspace = null;
        try {
            // 打开本地文件数据库
            String name = FileUtil.getFileNameWithoutExtension(localfile);
            // The layer name is the file's base name, so "roads.shp" opens the layer "roads".
            srcWorkspace = WorkspaceUtil.openLocalFileGeodatabase(localfile);

            IFeatureClass featureClass = srcWorkspace.openFeatureClass(name);
            if (featureClass == null) {
                throw new RuntimeException(name + "图层打开失败");
            }

            // 遍历所有要素，计算联合几何范围
            IGeometry geometry = null;
            // A null filter makes the cursor visit every feature in the layer.
            IFeatureCursor cursor = featureClass.searchFeature(null);
            IFeature feature = cursor.nextFeature();
            while (feature != null) {
                if (geometry == null) {
                    // The first geometry is cloned so the running result does not share an object
                    // with a feature that is released below. If that first geometry is null, the
                    // result stays null and the next feature starts the union again.
                    geometry = (feature.getGeometry() == null) ? null : feature.getGeometry().clone();
                } else {
                    geometry = geometry.union(feature.getGeometry());
                }

                // Each feature is released once its geometry has been used.
                feature.release();
                feature = cursor.nextFeature();
            }
            cursor.release();
            // The result is null when the layer has no features.
            return geometry;
        } finally {
            // The workspace is closed whether the union finishes or throws.
            if (srcWorkspace != null) {
                srcWorkspace.close();
            }
        }
    }

    /*
     * 读取栅格文件信息：
     * 1)打开栅格文件工作空间
     * 2)打开栅格数据集
     * 3)返回栅格信息
     */
    public static RasterInfo readRasterInfo(String rasterFile) {
        IRasterDataset rasterDataset = null;
        try {

            // The file path is used both to build the workspace and as the dataset name.
            IRasterWorkspace rasterWorkspace = new RasterFileWorkspace(rasterFile);
            rasterDataset = rasterWorkspace.openRasterDataset(rasterFile);
            if (rasterDataset == null) {
                System.out.println(rasterFile);
                throw new RuntimeException("栅格文件打开失败");
            }

            // The info is read before the finally block closes the dataset.
            return rasterDataset.getRasterInfo();
        } finally {
            if (rasterDataset != null) {
                rasterDataset.closeRaster();
            }
        }
    }

}
