/*
 * Sets up GDAL once, in a static initializer that runs when the class is first used. It logs the
 * library-related environment variables and, if the JNI native library is present, sets
 * process-wide config options and registers all drivers. Any exception there is logged rather than
 * rethrown, so the class still loads, and isAvailable reports whether the native library can be
 * used.
 */
package com.garralin.adf.gis.basic;

import org.gdal.gdal.gdal;
import org.gdal.gdal.gdalJNI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class gdalFunc {
    private static Logger logger = LoggerFactory.getLogger(gdalFunc.class);
    static {
        try {
            logger.info(
                "环境变量：\n"
                +"Path:"+System.getenv("Path")+"\n"
                +"LD_LIBRARY_PATH:"+System.getenv("LD_LIBRARY_PATH")+"\n"
                +"PROJ_LIB:"+System.getenv("PROJ_LIB")+"\n"
                +"GDAL_DATA:"+System.getenv("GDAL_DATA")+"\n"
                +"GDAL_DRIVER_PATH:"+System.getenv("GDAL_DRIVER_PATH"));
            // When the native library is missing only an error is logged, and no options are set
            // and no drivers registered.
            if(!gdalJNI.isAvailable())
                    logger.error("gdalalljni Native library load failed.");
            else {
                gdal.SetConfigOption("GDAL_FILENAME_IS_UTF8", "YES");
                gdal.SetConfigOption("SHAPE_RESTORE_SHX", "YES");
                gdal.SetConfigOption("OGR_SKIP", "ODBC,MDB");//忽略某些类型的驱动程序
                gdal.SetConfigOption("PG_USE_COPY", "YES");//批量插入版本，加快上传速度
                //测试、调试方式下
                gdal.SetConfigOption("CPL_DEBUG", "ON");
                gdal.SetConfigOption("CPL_TIMESTAMP", "ON");

                //坐标轴按经纬度方向顺序
                gdal.SetConfigOption("OGR_CT_FORCE_TRADITIONAL_GIS_ORDER", "YES");
                gdal.SetConfigOption("GML_INVERT_AXIS_ORDER_IF_LAT_LONG", "YES");


                gdal.SetConfigOption("OGR_WKT_PRECISION", "18"); // 设置精度
                gdal.SetConfigOption("OGR_WKT_ROUND", "YES");
                gdal.SetConfigOption("OGR_ARC_STEPSIZE", "0.001");

                // OGR_SKIP is read while drivers are being registered, so it has to be set before
                // AllRegister.
                gdal.AllRegister();
            }
        } catch (Exception e) {
            logger.error("初始化gdal环境异常，请检查环境变量", e);
        }
    }
    public static boolean isAvailable(){
        return gdalJNI.isAvailable();
    }

    /** 设置当前线程的GDAL配置项 */
    public static void setThreadLocalConfigOption(String pszKey, String pszValue)
    {
        // For that thread, a thread-local value takes precedence over a global value set for the
        // same key in the static initializer.
        gdal.SetThreadLocalConfigOption(pszKey,pszValue);
    }

}
