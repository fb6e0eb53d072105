/*
 * Creates ISpatialReferenceSystem instances from native GDAL or proj4j objects, WKT, an SRID, or
 * PROJ4 text, and compares two of them. The text and SRID factories use the GDAL-backed
 * implementation when gdalFunc.isAvailable() is true and the proj4j-backed one otherwise. Every
 * factory returns null for empty input and also returns null after logging when the backend
 * throws, so callers need only a null check. equals treats two nulls as equal and defers
 * everything else to the implementation.
 */
package com.garralin.adf.gis.basic.geometry;

import com.garralin.adf.gis.basic.envelope.GdalSpatialReference;
import com.garralin.adf.gis.basic.envelope.ProjSpatialReference;
import com.garralin.adf.gis.basic.gdalFunc;

import org.gdal.osr.SpatialReference;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 空间参考功能
 */
public class SpatialReferenceSystemFunc {

	private static Logger logger = LoggerFactory.getLogger(SpatialReferenceSystemFunc.class);

	/**
	 * 创建空间参考
	 *
	 * @param oSpatialRef 第三方的空间参考对象
	 * @return ISpatialReferenceSystem
	 */
	public static ISpatialReferenceSystem createSpatialReferenceByObject(Object oSpatialRef) {
		try {
			if (oSpatialRef == null)
				return null;

			// Native objects are wrapped by their own type, regardless of whether GDAL is reported
			// available; unrecognised types return null.
			if (oSpatialRef instanceof SpatialReference) {
				return GdalSpatialReference.fromNative((SpatialReference) oSpatialRef);
			}

			if (oSpatialRef instanceof CoordinateReferenceSystem) {
				return ProjSpatialReference.fromCrs((CoordinateReferenceSystem) oSpatialRef);
			}

			return null;
		}
		catch (Exception e) {
			logger.error("空间参考创建失败", e);
			return null;
		}
	}

	/**
	 * 创建空间参考
	 *
	 * @param strWKT WKT字符串
	 * @return ISpatialReferenceSystem
	 */
	public static ISpatialReferenceSystem createSpatialReference(String strWKT) {
		try {
			if (strWKT == null || strWKT.length() == 0) {
				return null;
			}

			if (gdalFunc.isAvailable()) {
				return GdalSpatialReference.parseWkt(strWKT);
			}

			return ProjSpatialReference.createSpatialReference(strWKT);
		}
		catch (Exception e) {
			// The failing WKT is put into the log message, so parse failures can be traced to
			// their input.
			logger.error(strWKT + " 空间参考创建失败", e);
			return null;
		}
	}

	/**
	 * 创建空间参考
	 *
	 * @param nSRID SRID编号
	 * @return ISpatialReferenceSystem
	 */
	public static ISpatialReferenceSystem createSpatialReference(int nSRID) {
		try {
			// Zero and negative SRIDs are rejected up front and never reach either backend.
			if (nSRID <= 0) {
				return null;
			}

			if (gdalFunc.isAvailable()) {
				return GdalSpatialReference.fromSrid(nSRID);
			}

			return ProjSpatialReference.createSpatialReference(nSRID);
		}
		catch (Exception e) {
			logger.error(nSRID + " 空间参考创建失败", e);
			return null;
		}
	}

	/**
	 * 根据WKT创建空间参考
	 *
	 * @param strWKT WKT字符串
	 * @param nSRID  SRID编号
	 * @return ISpatialReferenceSystem
	 */
	public static ISpatialReferenceSystem createSpatialReferenceByWkt(String strWKT, Integer nSRID) {
		try {
			if (strWKT == null || strWKT.length() == 0) {
				return null;
			}

			// The SRID is passed through as an Integer and may be null; how it is applied is left
			// to the chosen backend.
			if (gdalFunc.isAvailable()) {
				return GdalSpatialReference.createSpatialReferenceByWkt(strWKT, nSRID);
			}

			return ProjSpatialReference.createSpatialReferenceByWkt(strWKT, nSRID);
		}
		catch (Exception e) {
			logger.error(strWKT + " 空间参考创建失败", e);
			return null;
		}
	}

	/**
	 * 根据PROJ4字符串创建空间参考
	 *
	 * @param strProj4Text Proj字符串
	 * @param nSRID        SRID编号
	 * @return ISpatialReferenceSystem
	 */
	public static ISpatialReferenceSystem createSpatialReferenceByProj4Text(String strProj4Text, Integer nSRID) {
		try {
			if (strProj4Text == null || strProj4Text.length() == 0) {
				return null;
			}

			if (gdalFunc.isAvailable()) {
				return GdalSpatialReference.createSpatialReferenceByProj4Text(strProj4Text, nSRID);
			}

			return ProjSpatialReference.createSpatialReferenceByProj4Text(strProj4Text, nSRID);
		}
		catch (Exception e) {
			logger.error(strProj4Text + " 空间参考创建失败", e);
			return null;
		}
	}

	/**
	 * equals 比较
	 *
	 * @param srsLeft  左参考
	 * @param srsRight 右参考
	 * @return boolean true表示相等，false表示不等于
	 */
	public static boolean equals(ISpatialReferenceSystem srsLeft, ISpatialReferenceSystem srsRight) {
		// Two nulls count as equal and exactly one null counts as unequal; only when both are
		// present is the implementation's own comparison used.
		if (srsLeft == null && srsRight == null) {
			return true;
		}
		if (srsLeft != null && srsRight != null) {
			return srsLeft.equalsSpatialReferenceSystem(srsRight);
		}
		return false;
	}

}
