/*
 * Opens and creates vector data sources through GDAL/OGR. openWorkspace chooses a workspace class
 * from the path and lets it open itself. createWorkspace resolves a driver from the options map,
 * checks that the driver can create data sources, creates one and attaches it to a new
 * OgrWorkspace. The convenience methods only build a one-entry options map naming the driver and
 * then route through createWorkspace. The factory keeps one mutable field, the driver name of the
 * last workspace it opened or created, so that value changes with every successful call.
 */
package com.garralin.adf.gis.geodb.ogr;

import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IWorkspaceFactory;
import com.garralin.adf.gis.geodb.metadata.S57Workspace;
import com.garralin.adf.gis.geodb.metadata.OgrWorkspace;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.gdal.ogr.DataSource;
import org.gdal.ogr.Driver;
import org.gdal.ogr.ogr;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OgrWorkspaceFactory implements IWorkspaceFactory {
    /**
     * Returns null until a workspace has been opened or created. After that it reflects only the
     * most recent one.
     */
    public String getDriverName() {
        return driverName;
    }

    private static final Logger log = LoggerFactory.getLogger(OgrWorkspaceFactory.class);

    //region support driver name
    public static final String DRIVER_SHPFILE = "ESRI Shapefile";
    public static final String DRIVER_FileGDB_ESRI = "FileGDB";
    public static final String DRIVER_FileGDB = "OpenFileGDB";
    public static final String DRIVER_MDB = "PGeo";
    public static final String DRIVER_GEOPACKAGE = "GPKG";
    public static final String DRIVER_POSTGRESQL = "PostgreSQL";
    public static final String DRIVER_GeoJSON = "GeoJSON";
    public static final String DRIVER_GML = "GML";
    public static final String DRIVER_KML = "KML";
    public static final String DRIVER_XLSX = "XLSX";
    public static final String DRIVER_CSV = "CSV";
    public static final String DRIVER_MapInfo = "MapInfo File";
    //endregion

    private String driverName;

    @Override
    public String getName() {
        return "ogr";
    }

    public OgrWorkspaceFactory() {
        // Construction fails with an Error when the native binding isn't available, so no method
        // below can run without it.
        if (!gdalFunc.isAvailable()) {
            throw new UnsatisfiedLinkError("Native library load failed.");
        }
    }

    /**
     * 打开工作空间，.000文件按S57打开
     */
    @Override
    public IFeatureWorkspace openWorkspace(String url, String userName, String password, Map options) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("连接参数错误！");
        }
        OgrWorkspace ogrWorkspace;
        // Only a path ending in ".000" selects S57Workspace. Every other path, including
        // directories and connection strings, goes to the generic OgrWorkspace.
        if (url.endsWith(".000")) {
            ogrWorkspace = new S57Workspace(this, url, options);
        } else {
            ogrWorkspace = new OgrWorkspace(this, url, options);
        }
        if (ogrWorkspace.open()) {
            // The driver name is copied only after open() succeeds, so a failed open leaves the
            // previous value in place.
            driverName = ogrWorkspace.driverName;
            return ogrWorkspace;
        }
        return null;
    }

    /**
     * 创建工作空间，options中DRIVER指定驱动名称
     */
    @Override
    public IFeatureWorkspace createWorkspace(String url, String userName, String password, Map options) {
        if (url == null || url.trim().isEmpty()) {
            throw new IllegalArgumentException("连接参数错误:" + url);
        }
        Vector<String> datasourceOptions = new Vector<>();
        String driverName;
        String encoding;
        // DRIVER and ENCODING are consumed here and not forwarded. Every other entry becomes a
        // KEY=VALUE creation option, so {DRIVER=GPKG, FOO=1} yields ["FOO=1", "ENCODING=UTF-8"].
        if (options != null) {
            driverName = null;
            encoding = "UTF-8";
            for (Object key : options.keySet()) {
                if (key.equals("DRIVER")) {
                    //输入的跳过
                    driverName = options.get(key).toString();
                } else if (key.equals("ENCODING")) {
                    //输入的跳过
                    encoding = options.get(key).toString();
                } else {
                    datasourceOptions.add(key + "=" + options.get(key).toString());
                }
            }
        } else {
            driverName = null;
            encoding = "UTF-8";
        }
        // ENCODING is always sent, after all other options, and defaults to UTF-8 when the map
        // lacks it.
        datasourceOptions.add("ENCODING=" + encoding);
        // A null options map, or one without DRIVER, ends here before any GDAL call.
        if (driverName == null) {
            throw new IllegalArgumentException("未设置driver");
        }
        Driver driver = ogr.GetDriverByName(driverName);
        if (driver == null) {
            throw new RuntimeException(driverName + " 驱动不可用！");
        }
        // Three checks run in order: the driver exists, it declares the create-data-source
        // capability, and creation returned a data source. Each failure throws a RuntimeException
        // naming the driver or the url.
        if (!driver.TestCapability(ogr.ODrCCreateDataSource)) {
            throw new RuntimeException(driverName + " 驱动不支持创建数据源！");
        }
        DataSource dataSource = driver.CreateDataSource(url, datasourceOptions);
        if (dataSource == null) {
            throw new RuntimeException(url + " 创建失败！");
        }
        // The factory's driver name is updated only once the data source exists.
        this.driverName = driverName;
        // This workspace is not opened through open(). It works on the DataSource that was just
        // created.
        OgrWorkspace ogrWorkspace = new OgrWorkspace(this, driverName, url);
        ogrWorkspace.dataSource = dataSource;
        return ogrWorkspace;
    }

    /**
     * 打开本地文件
     */
    public IFeatureWorkspace openLocalFileWorkspace(String filePath) {
        // The user name, password and options are all null, so a local file goes through the same
        // suffix-based choice as openWorkspace.
        return openWorkspace(filePath, null, null, null);
    }

    public IFeatureWorkspace createLocalWorkspace(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            throw new RuntimeException(filePath + "已存在");
        }
        String postfix = "";
        // Only the text from the last dot is kept, and it is lowercased. So "roads.SHP" gives
        // ".shp" and "a.b.gpkg" gives ".gpkg", while a name without a dot keeps the empty suffix.
        int lastPos = file.getName().lastIndexOf(".");
        if (lastPos >= 0) {
            postfix = file.getName().substring(lastPos).toLowerCase();
        }
        String driverName;
        // A name with no suffix is treated as a shapefile target, for example a directory path.
        // ".gdb" maps to the OpenFileGDB constant. Any suffix not listed, such as ".tab", is
        // rejected before GDAL is touched.
        switch (postfix) {
            case ".gdb":
                driverName = DRIVER_FileGDB;
                break;
            case ".shp":
            case ".dbf":
            case "":
                driverName = DRIVER_SHPFILE;
                break;
            case ".gpkg":
                driverName = DRIVER_GEOPACKAGE;
                break;
            case ".geojson":
                driverName = DRIVER_GeoJSON;
                break;
            case ".kml":
                driverName = DRIVER_KML;
                break;
            case ".gml":
                driverName = DRIVER_GML;
                break;
            case ".csv":
                driverName = DRIVER_CSV;
                break;
            case ".xlsx":
                driverName = DRIVER_XLSX;
                break;
            default:
                throw new RuntimeException(filePath + "不支持创建数据源！");
        }
        // The map carries only DRIVER, so ENCODING falls back to UTF-8 and no other creation
        // options are sent.
        return createWorkspace(filePath, null, null, new HashMap() {{
            put("DRIVER", driverName);
        }});
    }

    /**
     * 创建shpfile文件workspace
     */
    public IFeatureWorkspace createShpfileWorkspace(String shpfilePath) {
        // Unlike createLocalWorkspace, these fixed-driver helpers don't check whether the path
        // already exists before calling createWorkspace.
        return createWorkspace(shpfilePath, null, null, new HashMap() {{
            put("DRIVER", DRIVER_SHPFILE);
        }});
    }

    /**
     * 创建geopackage workspace
     */
    public IFeatureWorkspace createGeoPackageWorkspace(String geoPackageFile) {
        return createWorkspace(geoPackageFile, null, null, new HashMap() {{
            put("DRIVER", DRIVER_GEOPACKAGE);
        }});
    }

    /**
     * 创建fileGDB workspace
     */
    public IFeatureWorkspace createFileGDBWorkspace(String fileGDBFile) {
        return createWorkspace(fileGDBFile, null, null, new HashMap() {{
            put("DRIVER", DRIVER_FileGDB);
        }});
    }
}
