/*
 * Wraps a native OGR Geometry from GDAL as an IGeometry and keeps alongside it the GeometryType
 * and CoordinateType read from its type code. The static factories parse WKB, WKT or GeoJSON
 * through GDAL and hand the result to wrapGeometry, which calls convertWkbType once and stores
 * both values on the new wrapper. Instance methods delegate to the native object, and each one
 * that yields new geometry goes back through wrapGeometry. After release the native reference is
 * null: most methods then return null, false or 0, while the spatial predicates throw.
 * Reprojection shares one static, thread-safe cache of coordinate transformations keyed by the WKT
 * of the two systems.
 */
package com.garralin.adf.gis.basic.ogr;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.envelope.GdalSpatialReference;
import com.garralin.adf.gis.basic.envelope.OgrEnvelope;
import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.basic.geometry.Coordinate;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.atlas.license.authorize.LicenseCheck;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.gdal.ogr.Geometry;
import org.gdal.ogr.ogr;
import org.gdal.osr.CoordinateTransformation;
import org.gdal.osr.SpatialReference;

/// <summary>
/// ogr realize IGeometryBase
/// </summary>
public class OgrGeometry implements IGeometry, Cloneable {
    static {
        // Runs once, when the class is initialised, so the module licence check happens before any
        // factory or instance method can be reached; the returned value is not used here.
        synchronized (LicenseCheck.class) {
            LicenseCheck.isValid(LicChecker.EnumModule.modGIS.value);
        }
    }

    //region 构造和创建

    protected OgrGeometry(Geometry geometry) {
        // The wrapper holds the native object directly and does not copy it, so release on this
        // wrapper deletes the very object that was passed in.
        this.geometry = geometry;
    }

    /**
     * Used by the binary operations and predicates to unwrap the other operand after casting it to
     * OgrGeometry.
     */
    protected Geometry getGeometry() {
        return this.geometry;
    }

    /// <summary>
    /// 根据wkbBytes创建几何图形
    /// </summary>
    /// <param name="wkbBytes">wkb字节流数据</param>
    /// <returns></returns>
    public static IGeometry createGeometry(byte[] wkbBytes) {
        // Each factory checks that the GDAL native library is available before touching org.gdal
        // classes, and fails with UnsatisfiedLinkError instead.
        if (!gdalFunc.isAvailable())
            throw new UnsatisfiedLinkError("Native library load failed.");

        // WKB written by toWkb is ISO WKB, so its M and ZM type codes come back through
        // convertWkbType.
        return wrapGeometry(Geometry.CreateFromWkb(wkbBytes));
    }

    /// <summary>
    /// 根据wkt创建几何图形
    /// </summary>
    /// <param name="wkt">wkt字符串</param>
    /// <returns></returns>
    public static IGeometry createGeometry(String wkt) {
        if (!gdalFunc.isAvailable())
            throw new UnsatisfiedLinkError("Native library load failed.");

        return wrapGeometry(Geometry.CreateFromWkt(wkt));
    }

    /// <summary>
    /// 根据geoJson创建几何图形
    /// </summary>
    /// <param name="geoJson">geoJson字符串</param>
    /// <returns></returns>
    public static IGeometry createGeometryFromJson(String geoJson) {
        if (!gdalFunc.isAvailable())
            throw new UnsatisfiedLinkError("Native library load failed.");

        return wrapGeometry(Geometry.CreateFromJson(geoJson));
    }

    /// <summary>
    /// 包装一个上下文相关的几何图形
    /// </summary>
    /// <param name="geo"></param>
    /// <returns></returns>
    public static IGeometry wrapGeometry(Geometry geo) {
        // A null native geometry gives a null wrapper, so a factory whose parse yields null
        // returns null rather than an empty wrapper.
        if (geo == null) return null;

        RefObject<GeometryType> gType = new RefObject<>();
        RefObject<CoordinateType> ctype = new RefObject<>();
        // The two holders are filled in by convertWkbType, which always sets both of them, falling
        // back to Unknown and XY.
        convertWkbType(geo.GetGeometryType(), gType, ctype);

        OgrGeometry geoObj = new OgrGeometry(geo);
        geoObj.geometryType = gType.get();
        geoObj.coordinateType = ctype.get();

        return geoObj;
    }

    /// <summary>
    /// 转换几何类型
    /// </summary>
    /// <param name="wkbType"></param>
    /// <param name="gType"></param>
    /// <param name="cType"></param>
    public static void convertWkbType(int wkbType, RefObject<GeometryType> gType, RefObject<CoordinateType> cType) {

        // Maps the native type code to a geometry kind and a coordinate layout. Plain codes give
        // XY, codes with wkb25DBit added give Z, and per the cases below the 2000 range gives M
        // and the 3000 range gives ZM. For example, 3005 gives Polyline with ZM, and wkb25DBit +
        // wkbPoint gives Point with Z.
        GeometryType gt = GeometryType.Unknown;
        CoordinateType ct = CoordinateType.XY;

        switch (wkbType) {
            case ogr.wkbPoint:
                gt = GeometryType.Point;
                ct = CoordinateType.XY;
                break;
            case ogr.wkbMultiPoint:
                gt = GeometryType.MultiPoint;
                ct = CoordinateType.XY;
                break;
            case ogr.wkbLineString:
                gt = GeometryType.LineString;
                ct = CoordinateType.XY;
                break;
            case ogr.wkbMultiLineString:
                // Multi line strings are reported as Polyline; mergeGeometrys handles Polyline
                // together with the other line kinds.
                gt = GeometryType.Polyline;
                ct = CoordinateType.XY;
                break;
            case ogr.wkbPolygon:
                gt = GeometryType.Polygon;
                ct = CoordinateType.XY;
                break;
            case ogr.wkbMultiPolygon:
                gt = GeometryType.MultiPolygon;
                ct = CoordinateType.XY;
                break;

            // These 25D codes are the plain codes plus the high wkb25DBit flag, which is how GDAL
            // marks legacy 3D types.
            case ogr.wkb25DBit + ogr.wkbPoint:
                gt = GeometryType.Point;
                ct = CoordinateType.Z;
                break;
            case ogr.wkb25DBit + ogr.wkbMultiPoint:
                gt = GeometryType.MultiPoint;
                ct = CoordinateType.Z;
                break;
            case ogr.wkb25DBit + ogr.wkbLineString:
                gt = GeometryType.LineString;
                ct = CoordinateType.Z;
                break;
            case ogr.wkb25DBit + ogr.wkbMultiLineString:
                gt = GeometryType.Polyline;
                ct = CoordinateType.Z;
                break;
            case ogr.wkb25DBit + ogr.wkbPolygon:
                gt = GeometryType.Polygon;
                ct = CoordinateType.Z;
                break;
            case ogr.wkb25DBit + ogr.wkbMultiPolygon:
                gt = GeometryType.MultiPolygon;
                ct = CoordinateType.Z;
                break;

            case 2001:
                gt = GeometryType.Point;
                ct = CoordinateType.M;
                break;
            case 2004:
                gt = GeometryType.MultiPoint;
                ct = CoordinateType.M;
                break;
            case 2002:
                gt = GeometryType.LineString;
                ct = CoordinateType.M;
                break;
            case 2005:
                gt = GeometryType.Polyline;
                ct = CoordinateType.M;
                break;
            case 2003:
                gt = GeometryType.Polygon;
                ct = CoordinateType.M;
                break;
            case 2006:
                gt = GeometryType.MultiPolygon;
                ct = CoordinateType.M;
                break;

            case 3001:
                gt = GeometryType.Point;
                ct = CoordinateType.ZM;
                break;
            case 3004:
                gt = GeometryType.MultiPoint;
                ct = CoordinateType.ZM;
                break;
            case 3002:
                gt = GeometryType.LineString;
                ct = CoordinateType.ZM;
                break;
            case 3005:
                gt = GeometryType.Polyline;
                ct = CoordinateType.ZM;
                break;
            case 3003:
                gt = GeometryType.Polygon;
                ct = CoordinateType.ZM;
                break;
            case 3006:
                gt = GeometryType.MultiPolygon;
                ct = CoordinateType.ZM;
                break;

            case ogr.wkbLinearRing:
                gt = GeometryType.LinearRing;
                ct = CoordinateType.XY;
                break;
            case ogr.wkbGeometryCollection:
                gt = GeometryType.GeometryCollection;
                ct = CoordinateType.XY;
                break;
            case ogr.wkb25DBit + ogr.wkbGeometryCollection:
                gt = GeometryType.GeometryCollection;
                ct = CoordinateType.Z;
                break;
            case 2007:
                gt = GeometryType.GeometryCollection;
                ct = CoordinateType.M;
                break;
            case 3007:
                gt = GeometryType.GeometryCollection;
                ct = CoordinateType.ZM;
                break;

            case ogr.wkbCompoundCurve:
                gt = GeometryType.CompoundCurve;
                ct = CoordinateType.XY;
                break;
            case 1009:
                gt = GeometryType.CompoundCurve;
                ct = CoordinateType.Z;
                break;
            case 2009:
                gt = GeometryType.CompoundCurve;
                ct = CoordinateType.M;
                break;
            case 3009:
                gt = GeometryType.CompoundCurve;
                ct = CoordinateType.ZM;
                break;

            case ogr.wkbCircularString:
                gt = GeometryType.CircularString;
                ct = CoordinateType.XY;
                break;
            case 1008:
                gt = GeometryType.CircularString;
                ct = CoordinateType.Z;
                break;
            case 2008:
                gt = GeometryType.CircularString;
                ct = CoordinateType.M;
                break;
            case 3008:
                gt = GeometryType.CircularString;
                ct = CoordinateType.ZM;
                break;

            case ogr.wkbMultiCurve:
                gt = GeometryType.MultiCurve;
                ct = CoordinateType.XY;
                break;
            case 1011:
                gt = GeometryType.MultiCurve;
                ct = CoordinateType.Z;
                break;
            case 2011:
                gt = GeometryType.MultiCurve;
                ct = CoordinateType.M;
                break;
            case 3011:
                gt = GeometryType.MultiCurve;
                ct = CoordinateType.ZM;
                break;

            case ogr.wkbCurvePolygon:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.XY;
                break;
            case 1010:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.Z;
                break;
            case 2010:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.M;
                break;
            case 3010:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.ZM;
                break;

            case ogr.wkbMultiSurface:
                gt = GeometryType.MultiCurvePolygon;
                ct = CoordinateType.XY;
                break;
            case 1012:
                gt = GeometryType.MultiCurvePolygon;
                ct = CoordinateType.Z;
                break;
            case 2012:
                gt = GeometryType.MultiCurvePolygon;
                ct = CoordinateType.M;
                break;
            case 3012:
                gt = GeometryType.MultiCurvePolygon;
                ct = CoordinateType.ZM;
                break;

            case ogr.wkbCurve:
                gt = GeometryType.Curve;
                ct = CoordinateType.XY;
                break;
            case 1013:
                gt = GeometryType.Curve;
                ct = CoordinateType.Z;
                break;
            case 2013:
                gt = GeometryType.Curve;
                ct = CoordinateType.M;
                break;
            case 3013:
                gt = GeometryType.Curve;
                ct = CoordinateType.ZM;
                break;

            // Surface, PolyhedralSurface and their variants are all folded into CurvePolygon, and
            // Triangle into Polygon, so callers see fewer kinds than GDAL distinguishes.
            case ogr.wkbSurface:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.XY;
                break;
            case 1014:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.Z;
                break;
            case 2014:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.M;
                break;
            case 3014:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.ZM;
                break;

            case ogr.wkbTriangle:
                gt = GeometryType.Polygon;
                ct = CoordinateType.XY;
                break;
            case 1017:
                gt = GeometryType.Polygon;
                ct = CoordinateType.Z;
                break;
            case 2017:
                gt = GeometryType.Polygon;
                ct = CoordinateType.M;
                break;
            case 3017:
                gt = GeometryType.Polygon;
                ct = CoordinateType.ZM;
                break;

            case ogr.wkbPolyhedralSurface:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.XY;
                break;
            case 1015:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.Z;
                break;
            case 2015:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.M;
                break;
            case 3015:
                gt = GeometryType.CurvePolygon;
                ct = CoordinateType.ZM;
                break;

            // TIN in any dimension maps to Unknown with XY, the same as an unknown code, so later
            // type-based logic such as mergeGeometrys treats it as unsupported.
            case ogr.wkbUnknown:
            case ogr.wkbTIN:
            case 1016:
            case 2016:
            case 3016:
                gt = GeometryType.Unknown;
                ct = CoordinateType.XY;
                break;

            default:
                // Unlisted codes are printed to standard output together with the numeric code,
                // then treated as Unknown with XY, so an unknown code never stops wrapping.
                System.out.println("\u672a\u5904\u7406\u7684\u51e0\u4f55\u7c7b\u578b\uff1a" + wkbType);
                gt = GeometryType.Unknown;
                ct = CoordinateType.XY;
                break;
        }

        gType.set(gt);
        cType.set(ct);
    }
    //endregion

    /// <summary>
    /// 将几何图形列表合并为一个合成几何图形，同一个列表中的几何图形应类型一致
    /// </summary>
    /// <param name="geoList"></param>
    /// <returns></returns>
    public static IGeometry mergeGeometrys(List<IGeometry> geoList) {
        // The first element alone decides the container kind and its dimension. Every element must
        // wrap a native Geometry, because each getObject result is cast to Geometry.
        if (geoList == null || geoList.size() == 0)
            return null;

        Geometry geo = null;
        IGeometry orgGeo = geoList.get(0);
        switch (orgGeo.getType()) {
            case Point:
            case MultiPoint: {
                switch (orgGeo.getCoordinateType()) {
                    case XY: {
                        // The container's type code matches the first element's coordinate layout,
                        // using the same codes that convertWkbType reads back; for example, M
                        // points go into a 2004 container.
                        geo = new Geometry(ogr.wkbMultiPoint);
                        break;
                    }
                    case Z: {
                        geo = new Geometry(ogr.wkbMultiPoint + ogr.wkb25DBit);
                        break;
                    }
                    case M: {
                        geo = new Geometry(2004);
                        break;
                    }
                    case ZM: {
                        geo = new Geometry(3004);
                        break;
                    }
                }

                // A single point has no sub-geometries and is copied into the container with
                // AddGeometry, as are the parts of a multipoint.
                Geometry part = null;
                for (IGeometry g : geoList) {
                    part = (Geometry) g.getObject();
                    // A point has no sub-geometries, while a multipoint has one per point, so the
                    // count of sub-geometries tells the two apart. Two XY points give a multipoint
                    // with 2 parts.
                    if (part.GetGeometryCount() == 0)//此时本几何就是一个点
                        geo.AddGeometry(part);
                    else {
                        for (int i = 0; i < part.GetGeometryCount(); i++) {
                            geo.AddGeometry(part.GetGeometryRef(i));
                        }
                    }
                }
                break;
            }
            case LineString:
            case Polyline:
            case LinearRing:
            case CircularString:
            case Curve:
            case CompoundCurve:
            case MultiCurve: {
                switch (orgGeo.getCoordinateType()) {
                    case XY: {
                        geo = new Geometry(ogr.wkbMultiLineString);
                        break;
                    }
                    case Z: {
                        geo = new Geometry(ogr.wkbMultiLineString + ogr.wkb25DBit);
                        break;
                    }
                    case M: {
                        geo = new Geometry(2005);
                        break;
                    }
                    case ZM: {
                        geo = new Geometry(3005);
                        break;
                    }
                }

                Geometry part = null;
                for (IGeometry g : geoList) {
                    part = (Geometry) g.getObject();
                    // A simple line has no sub-geometries, so a zero count means the element
                    // itself is forced to a line string; multi and compound inputs add one forced
                    // line per sub-geometry.
                    if (part.GetGeometryCount() == 0)//此时本几何就是一条线
                        geo.AddGeometryDirectly(ogr.ForceToLineString(part));
                    else {
                        for (int i = 0; i < part.GetGeometryCount(); i++) {
                            geo.AddGeometryDirectly(ogr.ForceToLineString(part.GetGeometryRef(i)));
                        }
                    }
                }
                break;
            }
            case Polygon:
            case MultiPolygon:
            case Envelope:
            case CurvePolygon:
            case MultiCurvePolygon: {
                switch (orgGeo.getCoordinateType()) {
                    case XY: {
                        geo = new Geometry(ogr.wkbMultiPolygon);
                        break;
                    }
                    case Z: {
                        geo = new Geometry(ogr.wkbMultiPolygon + ogr.wkb25DBit);
                        break;
                    }
                    case M: {
                        geo = new Geometry(2006);
                        break;
                    }
                    case ZM: {
                        geo = new Geometry(3006);
                        break;
                    }
                }

                // A single polygon is forced to a polygon as a whole, and each sub-geometry of a
                // multi input is forced to a polygon; the results are added directly to the container.
                Geometry part = null;
                for (IGeometry g : geoList) {
                    part = (Geometry) g.getObject();
                    // Unlike the point and line branches, this checks the type rather than the
                    // sub-geometry count, because a single polygon's sub-geometries are its rings
                    // and must not be split out.
                    if (g.getType() != GeometryType.MultiPolygon && g.getType() != GeometryType.MultiCurvePolygon)
                        geo.AddGeometryDirectly(ogr.ForceToPolygon(part));
                    else {
                        for (int i = 0; i < part.GetGeometryCount(); i++) {
                            geo.AddGeometryDirectly(ogr.ForceToPolygon(part.GetGeometryRef(i)));
                        }
                    }
                }
                break;
            }
            default: {
                throw new RuntimeException("\u4e0d\u652f\u6301\u7684\u51e0\u4f55\u7c7b\u578b\uff1a" + orgGeo.getType());
            }
        }

        // The wrapper for the merged result re-reads the container's type code, so for example
        // merged XY polygons report MultiPolygon with XY.
        if (geo != null)
            return OgrGeometry.wrapGeometry(geo);

        return null;
    }

    /// <summary>
    /// 面类型转换
    /// </summary>
    /// <param name="geom_in"></param>
    /// <returns></returns>
    public static IGeometry forceToPolygon(IGeometry geom_in) {
        // The four force methods cast the input's object to a native Geometry and wrap whatever
        // GDAL returns; a null result gives a null wrapper.
        return OgrGeometry.wrapGeometry(ogr.ForceToPolygon((Geometry) geom_in.getObject()));
    }

    /// <summary>
    /// 多面类型转换
    /// </summary>
    /// <param name="geom_in"></param>
    /// <returns></returns>
    public static IGeometry forceToMultiPolygon(IGeometry geom_in) {
        return OgrGeometry.wrapGeometry(ogr.ForceToMultiPolygon((Geometry) geom_in.getObject()));
    }

    /// <summary>
    /// 条带类型转换
    /// </summary>
    /// <param name="geom_in"></param>
    /// <returns></returns>
    public static IGeometry forceToLineString(IGeometry geom_in) {
        return OgrGeometry.wrapGeometry(ogr.ForceToLineString((Geometry) geom_in.getObject()));
    }

    /// <summary>
    /// 多条带类型转换
    /// </summary>
    /// <param name="geom_in"></param>
    /// <returns></returns>
    public static IGeometry forceToMultiLineString(IGeometry geom_in) {
        return OgrGeometry.wrapGeometry(ogr.ForceToMultiLineString((Geometry) geom_in.getObject()));
    }

    //region IGeometryBase
    @Override
    public Object getObject() {
        // Returns the native Geometry itself, which is why the static helpers can cast getObject
        // results to Geometry.
        return getGeometry();
    }

    /**
     * Both getters return the values cached by wrapGeometry; they are not re-read from the native
     * object.
     */
    @Override
    public GeometryType getType() {
        return this.geometryType;
    }

    @Override
    public CoordinateType getCoordinateType() {
        return this.coordinateType;
    }

    ///<summary>
    ///修改Z和M维度
    ///</summary>
    ///<param name="coordinateType"></param>
    @Override
    public void changeDimension(CoordinateType coordinateType) {
        // The cached coordinateType is updated before the native object, so it always reflects the
        // last requested layout even if a case below has no effect.
        if (getGeometry() == null) return;

        this.coordinateType = coordinateType;
        switch (coordinateType) {
            case XY: {
                // The coordinate dimension is 2 for XY and 3 for Z.
                geometry.SetCoordinateDimension(2);
                break;
            }
            case Z: {
                geometry.SetCoordinateDimension(3);
                break;
            }
            case M: {
                // M drops Z and sets the native measure flag.
                geometry.Set3D(0);
                geometry.SetMeasured(1);
                break;
            }
            case ZM: {
                // For ZM, both the 3D flag and the measure flag are set on the native geometry.
                geometry.Set3D(1);
                geometry.SetMeasured(1);
                break;
            }
        }
    }

    @Override
    public IEnvelope getEnvelope() {
        if (getGeometry() == null)
            return null;

        // GetEnvelope3D fills minX, maxX, minY, maxY, minZ and maxZ in that order; the envelope is
        // built from entries 0, 2, 1 and 3, that is minX, minY, maxX, maxY, and the Z extent is
        // dropped.
        double[] coord = new double[6];
        this.geometry.GetEnvelope3D(coord);

        return OgrEnvelope.createEnvelope(coord[0], coord[2], coord[1], coord[3]);
    }

    @Override
    public String toWkt() {
        if (getGeometry() == null)
            return null;

        return this.geometry.ExportToWkt();
    }

    @Override
    public String toEWkt(int srid) {
        if (getGeometry() == null)
            return null;

        // Prefixes the SRID to the plain WKT, for example srid 4326 and a point at 1 2 give
        // "SRID=4326;POINT (1 2)".
        return "SRID=" + srid + ";" + this.geometry.ExportToWkt();
    }

    @Override
    public byte[] toWkb() {
        if (getGeometry() == null)
            return null;

        // Exports ISO WKB, whose M and ZM type codes match the ones that convertWkbType reads,
        // using the byte order flag from GeometryFunc.
        return geometry.ExportToIsoWkb(GeometryFunc.littleEndianFlag);
    }

    @Override
    public byte[] toEWkb(int srid) {
        // Reuses toWkb, so a released geometry, or an export with no bytes, gives null here too.
        byte[] bs = toWkb();
        if (bs != null && bs.length >= 1) {
            return GeometryFunc.toEWkb(bs, srid);
        }
        return null;
    }

    @Override
    public String toJson() {
        if (getGeometry() == null)
            return null;

        return this.geometry.ExportToJson();
    }

    @Override
    public boolean isEmpty() {
        // A released geometry counts as empty.
        return getGeometry() == null ? true : this.geometry.IsEmpty();
    }

    ///<summary>
    ///创建并返回一个 IGeometryBase 类型的新实例
    ///</summary>
    ///<returns></returns>
    @Override
    public IGeometry clone() {
        if (getGeometry() == null)
            return null;

        // Clones the native object, so the copy has its own native geometry and must be released
        // separately from this one.
        return OgrGeometry.wrapGeometry(this.geometry.Clone());
    }

    @Override
    public boolean isValid() {
        if (getGeometry() == null)
            return false;

        return this.geometry.IsValid();
    }

    @Override
    public IGeometry makeValid() {
        if (getGeometry() == null)
            return null;

        return OgrGeometry.wrapGeometry(this.geometry.MakeValid());
    }

    @Override
    public IGeometry simplify(double dTolerance) {
        if (getGeometry() == null)
            return null;

        return OgrGeometry.wrapGeometry(this.geometry.Simplify(dTolerance));
    }

    @Override
    public double getArea() {
        if (getGeometry() == null)
            return 0;

        return this.geometry.Area();
    }

    @Override
    public double getLenth() {
        if (getGeometry() == null)
            return 0;

        return this.geometry.Length();
    }

    @Override
    public Coordinate getCentroid() {
        if (getGeometry() == null)
            return null;

        Geometry cg = geometry.Centroid();
        if (cg != null) {
            return new Coordinate(cg.GetX(), cg.GetY(), cg.GetZ());
        } else {
            return null;
        }

    }

    @Override
    public Coordinate getPointOnSurface() {
        if (getGeometry() == null)
            return null;

        Geometry cg = geometry.PointOnSurface();
        if (cg != null) {
            return new Coordinate(cg.GetX(), cg.GetY(), cg.GetZ());
        } else {
            return null;
        }
    }

    @Override
    public IGeometry buffer(double distance) {
        if (getGeometry() == null)
            return null;

        // The second argument, 30, is the number of segments GDAL uses for each quarter circle
        // when it approximates rounded corners.
        return OgrGeometry.wrapGeometry(this.geometry.Buffer(distance, 30));
    }

    @Override
    public IGeometry difference(IGeometry otherGeo) {
        if (getGeometry() == null)
            return null;

        // The other operand must be an OgrGeometry, or the cast throws ClassCastException.
        Geometry difference = this.geometry.Difference(((OgrGeometry) otherGeo).getGeometry());
        // An empty result is reported as null, so callers cannot tell an empty difference from a
        // released geometry.
        return difference == null || difference.IsEmpty() ? null : OgrGeometry.wrapGeometry(difference);
    }

    @Override
    public IGeometry intersection(IGeometry otherGeo) {
        if (getGeometry() == null)
            return null;

        Geometry common = this.geometry.Intersection(((OgrGeometry) otherGeo).getGeometry());
        return common == null || common.IsEmpty() ? null : OgrGeometry.wrapGeometry(common);
    }

    @Override
    public IGeometry union(IGeometry otherGeo) {
        if (getGeometry() == null)
            return null;

        Geometry union = this.geometry.Union(((OgrGeometry) otherGeo).getGeometry());
        return union == null || union.IsEmpty() ? null : OgrGeometry.wrapGeometry(union);
    }

    @Override
    public IGeometry projectToCopy(ISpatialReferenceSystem srcSystem, ISpatialReferenceSystem tarSystem) {
        if (getGeometry() == null)
            return null;

        // Transforms a clone, so this geometry is left as it was; the clone is wrapped only when
        // the transform succeeds.
        Geometry newGeo = this.geometry.Clone();
        return transformGeometry(srcSystem, tarSystem, newGeo) ? OgrGeometry.wrapGeometry(newGeo) : null;
    }

    @Override
    public boolean project(ISpatialReferenceSystem srcSystem, ISpatialReferenceSystem tarSystem) {
        if (getGeometry() == null)
            return false;

        // Transforms the native object in place; the cached coordinateType is not changed.
        return transformGeometry(srcSystem, tarSystem, this.geometry) ? true : false;
    }

    // 缺少任一坐标系时不做转换，视为成功；转换对象按坐标系对缓存
    private boolean transformGeometry(ISpatialReferenceSystem srcSystem, ISpatialReferenceSystem tarSystem, Geometry newGeo)
    {
        // Both systems must be GdalSpatialReference, or the cast throws ClassCastException.
        SpatialReference src = srcSystem == null ? null : ((GdalSpatialReference) srcSystem).getReference();
        SpatialReference tar = tarSystem == null ? null : ((GdalSpatialReference) tarSystem).getReference();

        // Only when both systems have a reference does a transform happen; otherwise the geometry
        // is left alone and the call counts as a success.
        if (src == null || tar == null) return true;

        // The key joins the WKT of the two systems in order, so swapping source and target uses
        // a different entry.
        String key = src.ExportToWkt() + "_" + tar.ExportToWkt();
        // computeIfAbsent builds the transformation only the first time a given system pair is
        // seen; each later call with the same pair reuses it for as long as the class is loaded.
        CoordinateTransformation tr = transformCache.computeIfAbsent(key, id -> {
            return CoordinateTransformation.CreateCoordinateTransformation(src, tar);
        });
        // Each cached transformation is shared across threads, so a lock on it makes uses of one
        // transformation take turns.
        synchronized (tr) {
            // GDAL's Transform returns 0 on success, so any other code gives false.
            return newGeo.Transform(tr) == 0;
        }
    }

    @Override
    public boolean contains(IGeometry otherGeo) {
        if (getGeometry() == null)
            throw new RuntimeException("\u51e0\u4f55\u56fe\u5f62\u4e3a\u7a7a");

        return this.geometry.Contains(((OgrGeometry) otherGeo).getGeometry());
    }

    @Override
    public boolean intersects(IGeometry otherGeo) {
        if (getGeometry() == null)
            throw new RuntimeException("\u51e0\u4f55\u56fe\u5f62\u4e3a\u7a7a");

        return this.geometry.Intersects(((OgrGeometry) otherGeo).getGeometry());
    }

    @Override
    public boolean crosses(IGeometry otherGeo) {
        if (getGeometry() == null)
            throw new RuntimeException("\u51e0\u4f55\u56fe\u5f62\u4e3a\u7a7a");

        return this.geometry.Crosses(((OgrGeometry) otherGeo).getGeometry());
    }

    @Override
    public boolean disjoint(IGeometry otherGeo) {
        if (getGeometry() == null)
            throw new RuntimeException("\u51e0\u4f55\u56fe\u5f62\u4e3a\u7a7a");

        return this.geometry.Disjoint(((OgrGeometry) otherGeo).getGeometry());
    }

    @Override
    public boolean equals(IGeometry otherGeo) {
        if (getGeometry() == null)
            throw new RuntimeException("\u51e0\u4f55\u56fe\u5f62\u4e3a\u7a7a");

        // Delegates to the wrapped Geometry's equals method, with the other operand unwrapped the
        // same way as in the other predicates.
        return this.geometry.equals(((OgrGeometry) otherGeo).getGeometry());
    }

    @Override
    public boolean overlaps(IGeometry otherGeo) {
        if (getGeometry() == null)
            throw new RuntimeException("\u51e0\u4f55\u56fe\u5f62\u4e3a\u7a7a");

        return this.geometry.Overlaps(((OgrGeometry) otherGeo).getGeometry());
    }

    @Override
    public boolean touches(IGeometry otherGeo) {
        if (getGeometry() == null) throw new RuntimeException("\u51e0\u4f55\u56fe\u5f62\u4e3a\u7a7a");

        return this.geometry.Touches(((OgrGeometry) otherGeo).getGeometry());
    }

    @Override
    public boolean within(IGeometry otherGeo) {
        if (getGeometry() == null)
            throw new RuntimeException("\u51e0\u4f55\u56fe\u5f62\u4e3a\u7a7a");

        return this.geometry.Within(((OgrGeometry) otherGeo).getGeometry());
    }

    @Override
    public void release() {
        if (this.geometry != null) {
            // delete frees the native object. Setting the field to null makes every later call
            // take its released-geometry branch, and a second release does nothing.
            this.geometry.delete();
            this.geometry = null;
        }
    }
    //endregion

    //region 自定义字段和方法

    protected Geometry geometry;
    /**
     * Defaults apply until wrapGeometry overwrites them from the native type code.
     */
    protected GeometryType geometryType = GeometryType.Unknown;
    protected CoordinateType coordinateType = CoordinateType.XY;

    /**
     * Keyed by source WKT, "_", then target WKT, so swapping source and target uses a different
     * entry; shared by all instances.
     */
    private static Map<String, CoordinateTransformation> transformCache = new ConcurrentHashMap<>();

}
