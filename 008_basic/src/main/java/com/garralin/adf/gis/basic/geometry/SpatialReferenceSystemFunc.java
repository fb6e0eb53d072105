/*
 * Static factories for ISpatialReferenceSystem built on SpatialReferenceSystemImpl. Invalid input,
 * and any exception from the implementation, is logged through SLF4J and turned into a null
 * result. equals compares two systems and accepts nulls on either side.
 */
package com.garralin.adf.gis.basic.geometry;

import com.garralin.adf.gis.basic.spatialref.SpatialReferenceSystemImpl;

import org.gdal.osr.SpatialReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpatialReferenceSystemFunc
{
    private static Logger logger = LoggerFactory.getLogger(SpatialReferenceSystemFunc.class);

    /**
     * 根据空间对象创建空间参考
     */
    public static ISpatialReferenceSystem createSpatialReferenceByObject(Object spatialRef)
    {
        try {
            // Null, or any object other than a GDAL SpatialReference, gives null instead of an
            // exception.
            if (spatialRef == null)
                return null;
            else if (!(spatialRef instanceof SpatialReference))
                return null;
            else
                return SpatialReferenceSystemImpl.fromOgrSpatialReference((SpatialReference) spatialRef);
        } catch (Exception ex) {
            logger.error("空间参考创建失败", ex);
            return null;
        }
    }

    /**
     * 通过WKT字符串创建空间参考
     */
    public static ISpatialReferenceSystem createSpatialReference(String strWKT) {
        try {
            // Null or empty WKT returns null without touching GDAL.
            if (strWKT == null || strWKT.length() == 0)
                return null;
            else
                return SpatialReferenceSystemImpl.createSpatialReference(strWKT);
        } catch (Exception e) {
            logger.error(strWKT + " 空间参考创建失败", e);
            return null;
        }
    }

    /**
     * 通过SRID ID创建空间参考
     */
    public static ISpatialReferenceSystem createSpatialReference(int nSRID) {
        try {
            // SRID 0 stands for no system and returns null; negative codes are still passed to the
            // implementation.
            if(nSRID == 0)
                return null;
            else
                return SpatialReferenceSystemImpl.createSpatialReference(nSRID);
        }catch(Exception ex)
        {
            logger.error(nSRID + " 空间参考创建失败", ex);
            return null;
        }
    }

    /**
     * 判断是否为相同的空间参考系
     */
    public static boolean equals(ISpatialReferenceSystem srs1, ISpatialReferenceSystem srs2)
    {
        // Two nulls count as equal and exactly one null as different; otherwise the first
        // argument's own comparison decides.
        if (srs1 == null && srs2 == null)
            return true;
        else if (srs1 == null || srs2 == null)
            return false;
        else
            return srs1.equalsSpatialReferenceSystem(srs2);
    }
}
