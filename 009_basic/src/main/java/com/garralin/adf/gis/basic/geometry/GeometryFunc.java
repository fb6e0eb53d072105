/*
 * Builds IEnvelope and IGeometry objects from coordinates, WKB or EWKB bytes, hex, WKT, GeoJSON or
 * native geometry objects, and converts WKB to EWKB. Almost every factory checks
 * gdalFunc.isAvailable() and then delegates to the OGR-backed classes, or otherwise to the
 * JTS-backed ones, so callers receive whichever implementation the runtime supports. The
 * byte-level methods share the private readInt/writeInt helpers. These read and write the 4-byte
 * type and SRID fields in the order given by the leading WKB byte-order byte.
 */
package com.garralin.adf.gis.basic.geometry;

import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.envelope.JtsEnvelope;
import com.garralin.adf.gis.basic.envelope.OgrEnvelope;
import com.garralin.adf.gis.basic.envelope.JtsGeometry;
import com.garralin.adf.gis.basic.gdalFunc;
import com.garralin.adf.gis.basic.ogr.OgrGeometry;
import com.garralin.adf.gis.basic.util.HexStrUtil;

import java.nio.ByteOrder;
import java.util.List;

import org.gdal.ogr.Geometry;

/**
 * 矢量图形操作功能类
 */
public class GeometryFunc {

    /**
     * Holds 1 when the JVM's native byte order is little-endian and 0 otherwise. These are the
     * same values readInt and writeInt test in the WKB byte-order byte.
     */
    public static int littleEndianFlag = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? 1 : 0;

    /**
     * 创建矩形范围
     *
     * @param xmin 最小X
     * @param ymin 最小Y
     * @param xmax 最大X
     * @param ymax 最大Y
     * @return IEnvelope
     */
    public static IEnvelope createEnvelope(double xmin, double ymin, double xmax, double ymax) {
        // The OGR envelope is preferred whenever the GDAL bindings report themselves usable; the
        // JTS envelope is the fallback with the same arguments.
        if (gdalFunc.isAvailable()) {
            return OgrEnvelope.createEnvelope(xmin, ymin, xmax, ymax);
        }
        return JtsEnvelope.createEnvelope(xmin, ymin, xmax, ymax);
    }

    /**
     * 创建矢量对象
     *
     * @param bytes 以字节数组格式表达的矢量数据
     * @return IGeometry
     */
    public static IGeometry createGeometry(byte[] bytes) {
        if (gdalFunc.isAvailable()) {
            int pos = 0;

            // Byte 0 is the byte order (1 means little-endian to readInt; anything else is read
            // big-endian), and bytes 1 to 4 hold the geometry type, so the input must hold at
            // least 5 bytes.
            int nByteOrder = (int) bytes[pos];
            pos += 1;

            int wkbType = readInt(nByteOrder, bytes, pos);

            // 带SRID的EWkb：去掉SRID，并将维度标志转换为Wkb类型数值
            if ((wkbType & 0x20000000) == 0x20000000) {
                // Bit 0x20000000 marks an EWKB header carrying a 4-byte SRID after the type. The
                // low byte gives the base type, and the two high flags map to the ISO-style
                // offsets: 0x80000000 gives +1000, 0x40000000 gives +2000, and both give +3000.
                // For example, type 0xA0000001 has the SRID and 0x80000000 bits set, so eType
                // becomes 1 + 1000 = 1001.
                int eType = (wkbType & 0xff);
                if (((wkbType & 0x80000000) == 0x80000000) && ((wkbType & 0x40000000) == 0x40000000)) {
                    eType += 3000;
                } else if (((wkbType & 0x80000000) == 0x80000000)) {
                    eType += 1000;
                } else if ((wkbType & 0x40000000) == 0x40000000) {
                    eType += 2000;
                }

                // The rebuilt buffer is 4 bytes shorter because the SRID at bytes 5 to 8 is
                // dropped. It keeps the original byte order, writes the converted type at bytes 1
                // to 4, and copies the geometry body from byte 9 of the input to byte 5 of the
                // output.
                byte[] gdalbuffer = new byte[bytes.length - 4];
                pos = 0;
                gdalbuffer[pos] = (byte) nByteOrder;
                pos += 1;
                writeInt(nByteOrder, gdalbuffer, pos, eType);
                System.arraycopy(bytes, 9, gdalbuffer, 5, bytes.length - 9);

                return OgrGeometry.createGeometry(gdalbuffer);
            } else {
                // Plain WKB without the SRID flag is handed to OGR unchanged.
                return OgrGeometry.createGeometry(bytes);
            }
        }

        // On the JTS path the bytes are passed through as given, SRID header included, without the
        // conversion above.
        return JtsGeometry.createGeometry(bytes);
    }

    /**
     * 创建矢量对象
     *
     * @param strWkt 以Wkt格式表达的矢量数据
     * @return IGeometry
     */
    public static IGeometry createGeometry(String strWkt) {
        // An EWKT prefix is cut up to and including the first semicolon. For example,
        // "SRID=10;POINT(1 2)" becomes "POINT(1 2)" before parsing, so the SRID value is
        // discarded.
        if (strWkt.startsWith("SRID=")) {
            strWkt = strWkt.substring(strWkt.indexOf(";") + 1);
        }

        if (gdalFunc.isAvailable()) {
            return OgrGeometry.createGeometry(strWkt);
        }
        return JtsGeometry.createGeometry(strWkt);
    }

    /**
     * 创建矢量对象
     *
     * @param hex 以16进制字符串表达的矢量数据
     * @return IGeometry
     */
    public static IGeometry createGeometryFromHex(String hex) {
        return createGeometry(HexStrUtil.hexStrToBytes(hex));
    }

    /**
     * 创建矢量对象
     *
     * @param strGeoJson 以GeoJson格式表达的矢量数据
     * @return IGeometry
     */
    public static IGeometry createGeometryFromJson(String strGeoJson) {
        if (strGeoJson == null || strGeoJson.isEmpty()) {
            return null;
        }

        if (gdalFunc.isAvailable()) {
            return OgrGeometry.createGeometryFromJson(strGeoJson);
        }
        return JtsGeometry.createGeometryFromJson(strGeoJson);
    }

    /**
     * 创建矢量对象
     *
     * @param oGeometr 第三方格式矢量对象
     * @return IGeometry
     */
    public static IGeometry createGeometryByObject(Object oGeometr) {
        // Only GDAL OGR and JTS geometries are wrapped. Any other type, and null (where instanceof
        // is false), yields null.
        if (oGeometr instanceof Geometry) {
            return OgrGeometry.wrapGeometry((Geometry) oGeometr);
        } else if (oGeometr instanceof org.locationtech.jts.geom.Geometry) {
            return JtsGeometry.fromJtsGeometry((org.locationtech.jts.geom.Geometry) oGeometr);
        }
        return null;
    }

    /**
     * 将Wkb定义的数值转换为GeometryType和CoordinateType
     *
     * @param nWkbType       Wkb类型数值
     * @param OUTGeomType    矢量类型
     * @param OUTCoordinType 维度类型
     */
    public static void convertWkbType(int nWkbType, RefObject<GeometryType> OUTGeomType,
                                      RefObject<CoordinateType> OUTCoordinType) {
        OgrGeometry.convertWkbType(nWkbType, OUTGeomType, OUTCoordinType);
    }

    /**
     * 将多个子矢量合并为一个总矢量
     *
     * @param listGeometry 子矢量列表
     * @return IGeometry
     */
    public static IGeometry mergeGeometrys(List<IGeometry> listGeometry) {
        // Null or empty lists return null before any backend is consulted.
        if (listGeometry == null || listGeometry.size() == 0) {
            return null;
        }

        if (gdalFunc.isAvailable()) {
            return OgrGeometry.mergeGeometrys(listGeometry);
        }
        return JtsGeometry.mergeGeometrys(listGeometry);
    }

    /**
     * 将第一矢量转换为多边形类别
     *
     * @param geom_in 矢量图形
     * @return 转换成功，则返回图形，否则为空
     */
    public static IGeometry forceToPolygon(IGeometry geom_in) {
        if (gdalFunc.isAvailable()) {
            return OgrGeometry.forceToPolygon(geom_in);
        }
        return JtsGeometry.forceToPolygon(geom_in);
    }

    /**
     * 将第一矢量转换为线类别
     *
     * @param geom_in 矢量图形
     * @return 转换成功，则返回图形，否则为空
     */
    public static IGeometry forceToLineString(IGeometry geom_in) {
        if (gdalFunc.isAvailable()) {
            return OgrGeometry.forceToLineString(geom_in);
        }
        return JtsGeometry.forceToLineString(geom_in);
    }

    /**
     * 将第一矢量转换为多边形类别的集合
     *
     * @param geom_in 矢量图形
     * @return 转换成功，则返回图形，否则为空
     */
    public static IGeometry forceToMultiPolygon(IGeometry geom_in) {
        if (gdalFunc.isAvailable()) {
            return OgrGeometry.forceToMultiPolygon(geom_in);
        }
        return JtsGeometry.forceToMultiPolygon(geom_in);
    }

    /**
     * 将第一矢量转换为线类别的集合
     *
     * @param geom_in 矢量图形
     * @return 转换成功，则返回图形，否则为空
     */
    public static IGeometry forceToMultiLineString(IGeometry geom_in) {
        if (gdalFunc.isAvailable()) {
            return OgrGeometry.forceToMultiLineString(geom_in);
        }
        return JtsGeometry.forceToMultiLineString(geom_in);
    }

    /**
     * 将Wkb字节数组转换为带SRID的EWkb字节数组
     *
     * @param bytes Wkb字节数组
     * @param srid  坐标系ID
     * @return EWkb字节数组，输入为空时返回空
     */
    public static byte[] toEWkb(byte[] bytes, int srid) {
        if (bytes == null || bytes.length < 1) {
            return null;
        }

        int nByteOrder = (int) bytes[0];
        int wkbType = readInt(nByteOrder, bytes, 1);
        int geomType = 0;
        int dim = 0;
        // This is the inverse of the conversion in createGeometry(byte[]). The ISO dimension
        // offset is removed, the matching EWKB flag is set, and 0x20000000 is added to announce
        // the SRID. For example, 1001 gives geomType 1, then dim 0x80000000 is added, then
        // 0x20000000, giving 0xA0000001. Types below 1000 or from 4000 up are kept as the base
        // type with no dimension flag.
        if (wkbType >= 1000 && wkbType < 2000) {
            dim = 0x80000000;
            geomType += (wkbType - 1000);
        } else if (wkbType >= 2000 && wkbType < 3000) {
            dim = 0x40000000;
            geomType = wkbType - 2000;
        } else if (wkbType >= 3000 && wkbType < 4000) {
            dim = 0xC0000000;
            geomType = wkbType - 3000;
        } else {
            geomType = wkbType;
        }
        geomType += dim;
        geomType += 0x20000000;

        // The output is 4 bytes longer. Byte order and type are copied first, and then the type
        // slot is overwritten. The SRID goes into bytes 5 to 8, and the original body from byte 5
        // is shifted to byte 9.
        byte[] result = new byte[bytes.length + 4];
        //[ByteOrder][WkbType][srid][Geometry]
        System.arraycopy(bytes, 0, result, 0, 5);
        writeInt(nByteOrder, result, 1, geomType);
        writeInt(nByteOrder, result, 5, srid);
        System.arraycopy(bytes, 5, result, 9, bytes.length - 5);
        return result;
    }

    /**
     * The value is assembled from four unsigned bytes. With order 1, the bytes 01 00 00 00 read as
     * 1. With any other order, the same bytes read as 0x01000000.
     */
    private static int readInt(int nByteOrder, byte[] byteData, int offset) {
        if (nByteOrder == 1) {
            return (byteData[offset] & 0xFF) | (
                    (byteData[offset + 1] & 0xFF) << 8) |
                    ((byteData[offset + 2] & 0xFF) << 16) |
                    ((byteData[offset + 3] & 0xFF) << 24);
        } else {
            return ((byteData[offset] & 0xFF) << 24) | (
                    (byteData[offset + 1] & 0xFF) << 16) |
                    ((byteData[offset + 2] & 0xFF) << 8) |
                    ((byteData[offset + 3] & 0xFF));
        }
    }

    /**
     * This mirrors readInt, so a value written and read back with the same order flag round-trips
     * unchanged.
     */
    private static void writeInt(int nByteOrder, byte[] byteData, int offset, int value) {
        if (nByteOrder == 1) {
            byteData[offset] = (byte) value;
            byteData[offset + 1] = (byte) (value >> 8);
            byteData[offset + 2] = (byte) (value >> 16);
            byteData[offset + 3] = (byte) (value >> 24);
        } else {
            byteData[offset] = (byte) (value >> 24);
            byteData[offset + 1] = (byte) (value >> 16);
            byteData[offset + 2] = (byte) (value >> 8);
            byteData[offset + 3] = (byte) value;
        }

    }
}
