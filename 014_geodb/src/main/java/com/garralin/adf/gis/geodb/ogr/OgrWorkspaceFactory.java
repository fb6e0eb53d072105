/*
 * Creates and opens GDAL/OGR vector workspaces, and cannot be constructed when the native library
 * is reported unavailable. openWorkspace picks S57Workspace or OgrWorkspace from the path suffix
 * and returns it only if open() succeeds. createWorkspace resolves an OGR driver from the DRIVER
 * option, creates the data source with the remaining options and wraps it in an OgrWorkspace. The
 * helper methods route into these two, the create helpers only supplying a DRIVER entry. Each
 * successful open or create overwrites the shared driverName field, so it reflects the most recent
 * one.
 */
package com.garralin.adf.gis.geodb.ogr;

import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.OgrWorkspace;
import com.garralin.adf.gis.geodb.metadata.S57Workspace;
import lombok.extern.slf4j.Slf4j;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.ogr;

/**
 * ogr工作空间工厂
 */
@Slf4j
public class OgrWorkspaceFactory implements IWorkspaceFactory {
    /**
     * ESRI shapefile
     */
    public static final String DRIVER_SHPFILE = "ESRI Shapefile";
    /**
     * ESRI FileGDB
     */
    public static final String DRIVER_FileGDB_ESRI = "FileGDB";
    /**
     * Open FileGDB
     */
    public static final String DRIVER_FileGDB = "OpenFileGDB";
    /**
     * MS Access personal geodatabases
     */
    public static final String DRIVER_MDB = "PGeo";
    /**
     * GeoPackage vector
     */
    public static final String DRIVER_GEOPACKAGE = "GPKG";
    /**
     * PostgreSQL/PostGIS
     */
    public static final String DRIVER_POSTGRESQL = "PostgreSQL";
    /**
     * GeoJSON - JavaScript Object Notation
     */
    public static final String DRIVER_GeoJSON = "GeoJSON";
    /**
     * GML
     */
    public static final String DRIVER_GML = "GML";
    /**
     * KML
     */
    public static final String DRIVER_KML = "KML";
    /**
     * Microsoft Office Open XML spreadsheet
     */
    public static final String DRIVER_XLSX = "XLSX";
    /**
     * Comma Separated Value (.csv)
     */
    public static final String DRIVER_CSV = "CSV";
    /**
     * MapInfo File
     */
    public static final String DRIVER_MapInfo = "MapInfo File";

    /**
     * Null until an open or create succeeds on this instance.
     */
    private String driverName;

    public String getDriverName() {
        return driverName;
    }

    @Override
    public String getName() {
        return "ogr";
    }

    public OgrWorkspaceFactory() {
        // Throwing from the constructor means no instance exists unless gdalFunc reports the
        // native library as loaded.
        if (!gdalFunc.isAvailable()){
            throw new UnsatisfiedLinkError("Native library load failed.");
        }
    }

    @Override
    public IFeatureWorkspace openWorkspace(String connInfo, String userName, String password, Map options) {
        OgrWorkspace workspace = null;
        // A null, empty or blank string such as "  " is rejected before any workspace is built, so
        // workspace is never null at the open() call below.
        if (connInfo == null || connInfo.trim().isEmpty()){
            throw new IllegalArgumentException("连接参数错误！");
        }
        else {
            // S-57 data (.000)
            if (connInfo.endsWith(".000")){
                // The suffix test is case-sensitive; a path ending in .000 goes to S57Workspace,
                // and every other path, including a directory like test.gdb, goes to OgrWorkspace.
                workspace = new S57Workspace(this, connInfo, options);
            }
            else {
                workspace = new OgrWorkspace(this, connInfo, options);
            }
        }


        if (workspace.open()){
            // Copies workspace.bm into driverName, and only for workspaces that opened.
            this.driverName = workspace.bm;
            return workspace;
        }
        return null;
    }

    @Override
    public IFeatureWorkspace createWorkspace(String connInfo, String userName, String password, Map options) {
        if (connInfo == null || connInfo.trim().isEmpty()){
            throw new IllegalArgumentException("连接参数错误:" + connInfo);
        }

        final Vector<String> vector = new Vector<>();
        String driverName = null;
        String encoding = "UTF-8";
        if (options != null){
            // DRIVER and ENCODING are pulled out and every other key becomes a KEY=value creation
            // option, so {DRIVER=GPKG, FOO=BAR} yields driver GPKG and the list [FOO=BAR,
            // ENCODING=UTF-8].
            for (Object key: options.keySet()) {
                if (key.equals("DRIVER")) {
                    driverName = options.get(key).toString();
                }
                else if (key.equals("ENCODING")){
                    encoding = options.get(key).toString();
                }
                else {
                    vector.add(key + "=" + options.get(key).toString());
                }
            }
        }
        // ENCODING is appended after the loop in every case, defaulting to UTF-8 when the key is
        // absent or options is null.
        vector.add("ENCODING=" + encoding);

        if (driverName == null){
            throw new IllegalArgumentException("未设置driver");
        }
        Driver drv = ogr.GetDriverByName(driverName);
        if (drv == null) {
            throw new RuntimeException(driverName + " 驱动不可用！");
        }

        // The driver lookup and the CreateDataSource capability are checked first, so an unknown
        // driver or one without create support fails with its name in the message.
        if (!drv.TestCapability("CreateDataSource")){
            throw new RuntimeException(driverName + " 驱动不支持创建数据源！");
        }

        DataSource ds = drv.CreateDataSource(connInfo, vector);
        if (ds == null){
            throw new RuntimeException(connInfo + " 创建失败！");
        }

        // Set only after the data source exists, so a failed create leaves the previous value.
        this.driverName = driverName;
        OgrWorkspace workspace = new OgrWorkspace(this, driverName, connInfo);
        // The DataSource just created is stored on workspace.bo directly; no open() call follows.
        workspace.bo = ds;
        return workspace;
    }

    /**
     * 工作空间
     * @param connInfo 比如E:\test.shp或者D:\test\test.gdb
     * @return
     */
    public IFeatureWorkspace openLocalFileWorkspace(String connInfo) {
        return openWorkspace(connInfo, null, null, null);
    }

    public IFeatureWorkspace createLocalWorkspace(String connInfo){
        // Unlike createWorkspace, this refuses an existing path before any driver is chosen.
        File file = new File(connInfo);
        if (file.exists()){
            throw new RuntimeException(connInfo + "已存在");
        }

        String DRIVER = "";
        String ext = "";
        // The extension is taken from the last dot and lowercased, so a.b.SHP gives .shp; a name
        // with no dot gives "", which falls into the shapefile case.
        int index = file.getName().lastIndexOf(".");
        if (index >= 0){
            ext = file.getName().substring(index).toLowerCase();
        }
        switch (ext){
            case "":
            case ".shp":
            case ".dbf":
                DRIVER = DRIVER_SHPFILE;
                break;
            case ".gpkg":
                DRIVER = DRIVER_GEOPACKAGE;
                break;
            case ".gdb":
                DRIVER = DRIVER_FileGDB;
                break;
            case ".geojson":
                DRIVER = DRIVER_GeoJSON;
                break;
            case ".kml":
                DRIVER = DRIVER_KML;
                break;
            case ".gml":
                DRIVER = DRIVER_GML;
                break;
            case ".csv":
                DRIVER = DRIVER_CSV;
                break;
            case ".xlsx":
                DRIVER = DRIVER_XLSX;
                break;
            default:
                // Any other extension, such as .000 or .mdb, is rejected; .gdb maps to
                // OpenFileGDB, not the FileGDB driver.
                throw new RuntimeException(connInfo + "不支持创建数据源！");
        }

        // DRIVER is reassigned in the switch and so is not effectively final; this copy is what
        // the anonymous HashMap initializer can capture.
        String driver = DRIVER;
        return createWorkspace(connInfo, null, null, new HashMap(){
            {put("DRIVER", driver);}
        });
    }

    /**
     * 创建shapefile
     * @param connInfo 比如E:\test.shp
     * @return
     */
    public IFeatureWorkspace createShpfileWorkspace(String connInfo){
        return createWorkspace(connInfo, null, null, new HashMap(){
            {put("DRIVER", DRIVER_SHPFILE);}
        });
    }

    /**
     * 创建geopackage
     * @param connInfo 比如E:\test.gpkg
     * @return
     */
    public IFeatureWorkspace createGeoPackageWorkspace(String connInfo){
        return createWorkspace(connInfo, null, null, new HashMap(){
            {put("DRIVER", DRIVER_GEOPACKAGE);}
        });
    }

    /**
     * 创建filegdb
     * @param connInfo 比如E:\test.gdb
     * @return
     */
    public IFeatureWorkspace createFileGDBWorkspace(String connInfo){
        return createWorkspace(connInfo, null, null, new HashMap(){
            {put("DRIVER", DRIVER_FileGDB);}
        });
    }
}
