/*
 * Static entry points that turn WKB, EWKB, hex and WKT input into IGeometry objects, and pass the
 * remaining geometry work to GeometryFactory. EWKB input is rewritten into plain ISO-style WKB
 * before the factory sees it, and toEWkb does the reverse. Both directions go through the private
 * readInt and writeInt helpers, which follow the byte-order flag in the first byte of the buffer.
 */
package com.garralin.adf.gis.basic.geometry;

import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.spatialref.EnvelopeFactory;
import com.garralin.adf.gis.basic.spatialref.GeometryFactory;
import com.garralin.adf.gis.basic.util.HexStrUtil;

import java.nio.ByteOrder;
import java.util.List;

import org.gdal.ogr.Geometry;

public class GeometryFunc
{
    /**
     * Holds 1 when the JVM's native byte order is little-endian and 0 otherwise, the same values
     * WKB uses for its byte-order flag.
     */
    public static int littleEndian = ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN) ? 1 : 0;

    // 创建一个矩形包络线
    public static IEnvelope createEnvelope(double xmin, double ymin, double xmax, double ymax)
    {
        return EnvelopeFactory.createEnvelope(xmin, ymin, xmax, ymax);
    }

    public static IGeometry createGeometry(byte[] bytes)
    {
        byte bo = bytes[0];
        // The type word sits at offset 1, right after the byte-order byte, and is decoded in that
        // byte order; an empty array fails at index 0.
        int wkbType = readInt(bo, bytes, 1);

        // EWKB带SRID时，去掉SRID并将Z/M标志转换为WKB类型编码
        if ((wkbType & 0x20000000) == 536870912)
        {
            // Only the low byte is kept as the base type, and the Z (0x80000000) and M
            // (0x40000000) flags become the +1000, +2000 or +3000 offsets. Example: 0xA0000002, a
            // LineString with Z and SRID, gives type 2 and offset 1000, written back as 1002.
            int type = wkbType & 0xff;
            int dimOffset = 0;
            if ((wkbType & 0x80000000) == Integer.MIN_VALUE && (wkbType & 0x40000000) == 1073741824)
            {
                dimOffset = 3000;
            } else if ((wkbType & 0x80000000) == Integer.MIN_VALUE)
            {
                dimOffset = 1000;
            } else if ((wkbType & 0x40000000) == 1073741824)
            {
                dimOffset = 2000;
            }

            // The new buffer drops the 4-byte SRID that follows the type word: geometry data moves
            // from offset 9 to offset 5, and the SRID value is discarded.
            byte[] bBuffer = new byte[bytes.length - 4];
            bBuffer[0] = bo;
            writeInt(bo, bBuffer, 1, dimOffset + type);
            System.arraycopy(bytes, 9, bBuffer, 5, bytes.length - 9);
            return GeometryFactory.createGeometry(bBuffer);
        }
        return GeometryFactory.createGeometry(bytes);
    }

    // 从WKT创建几何对象
    public static IGeometry createGeometry(String wkt)
    {
        // EWKT such as SRID=4326;POINT(1 2) is cut after the first semicolon, giving POINT(1 2).
        // Without a semicolon, indexOf returns -1 and the text stays whole.
        if (wkt.startsWith("SRID="))
        {
            wkt = wkt.substring(wkt.indexOf(";") + 1);
        }

        return GeometryFactory.createGeometry(wkt);
    }

    /**
     * 通过16进制字符串创建Geometry
     */
    public static IGeometry createGeometryFromHex(String hexString)
    {
        return createGeometry(HexStrUtil.hexStrToBytes(hexString));
    }

    /**
     * 根据底层几何对象创建几何
     */
    public static IGeometry createGeometryByObject(Object oObject)
    {
        // The argument must be a GDAL/OGR Geometry; any other object makes the cast throw
        // ClassCastException.
        return GeometryFactory.fromOgrGeometry((Geometry)oObject);
    }

    /**
     * 从WKB类型ID解析几何类型和坐标维数
     */
    public static void convertWkbType(int wkbType, RefObject<GeometryType> geometryType, RefObject<CoordinateType> coordinateType)
    {
        GeometryFactory.convertWkbType(wkbType, geometryType, coordinateType);
    }

    /**
     * 合并几何对象
     */
    public static IGeometry mergeGeometrys(List<IGeometry> listGeometry)
    {
        // A null or empty list yields null and never reaches the factory.
        if (listGeometry == null || listGeometry.size() == 0)
            return null;
        return GeometryFactory.mergeGeometrys(listGeometry);
    }

    /**
     * 将普通矢量转为单多边形类型
     */
    public static IGeometry forceToPolygon(IGeometry obj)
    {
        return GeometryFactory.forceToPolygon(obj);
    }

    /**
     * 将普通矢量转为单线类型
     */
    public static IGeometry forceToLineString(IGeometry obj)
    {
        return GeometryFactory.forceToLineString(obj);
    }

    /**
     * 将普通矢量转为多边形类型
     */
    public static IGeometry forceToMultiPolygon(IGeometry obj)
    {
        return GeometryFactory.forceToMultiPolygon(obj);
    }

    /**
     * 将普通矢量转为多线类型
     */
    public static IGeometry forceToMultiLineString(IGeometry obj)
    {
        return GeometryFactory.forceToMultiLineString(obj);
    }

    public static byte[] toEWkb(byte[] wkb, int srid)
    {
        if(wkb == null || wkb.length < 1)
        {
            return null;
        }

        byte bo = wkb[0];
        int wkbType = readInt(bo, wkb, 1);
        // ISO offsets map back to EWKB flags: 1000-1999 sets Z, 2000-2999 sets M, and 3000-3999
        // sets both. Other codes are kept unchanged as the base type.
        int type = 0;
        int type2 = 0;

        // 处理Z, M, ZM类型
        if (wkbType >= 1000 && wkbType < 2000)
        {
            type2 = Integer.MIN_VALUE;
            type = type + (wkbType - 1000);
        } else if (wkbType >= 2000 && wkbType < 3000)
        {
            type2 = 1073741824;
            type = wkbType - 2000;
        } else if (wkbType >= 3000 && wkbType < 4000)
        {
            type2 = -1073741824;
            type = wkbType - 3000;
        } else {
            type = wkbType;
        }

        // The SRID flag is always added. Example: 1002 gives 0x80000000 + 0x20000000 + 2 =
        // 0xA0000002.
        int ewkbType = type2 + 536870912 + type;

        // The output is four bytes longer: the 5-byte header is copied, the type is overwritten,
        // the SRID is inserted at offset 5 and the body moves from offset 5 to 9.
        byte[] bBuffer = new byte[wkb.length + 4];
        System.arraycopy(wkb, 0, bBuffer, 0, 5);
        writeInt(bo, bBuffer, 1, ewkbType);
        writeInt(bo, bBuffer, 5, srid);
        System.arraycopy(wkb, 5, bBuffer, 9, wkb.length - 5);

        return bBuffer;
    }

    private static int readInt(int bo, byte[] buf, int pos)
    {
        int ret;
        // Flag 1 reads little-endian and any other value reads big-endian. Example: bytes 01 00 00
        // 00 give 1 under flag 1 and 16777216 otherwise.
        if (bo == 1)
        {
            ret = buf[pos + 0] & 255 | (buf[pos + 1] & 255) << 8 | (buf[pos + 2] & 255) << 16 | (buf[pos + 3] & 255) << 24;
        } else
        {
            ret = (buf[pos + 0] & 255) << 24 | (buf[pos + 1] & 255) << 16 | (buf[pos + 2] & 255) << 8 | buf[pos + 3] & 255;
        }
        return ret;
    }

    private static void writeInt(int bo, byte[] buf, int pos, int i)
    {
        // Mirrors readInt: flag 1 writes the low byte first, and any other flag writes the high
        // byte first.
        if (bo == 1)
        {
            buf[pos + 0] = (byte) i;
            buf[pos + 1] = (byte) (i >> 8);
            buf[pos + 2] = (byte) (i >> 16);
            buf[pos + 3] = (byte) (i >> 24);
        } else
        {
            buf[pos + 0] = (byte) (i >> 24);
            buf[pos + 1] = (byte) (i >> 16);
            buf[pos + 2] = (byte) (i >> 8);
            buf[pos + 3] = (byte) i;
        }
    }
}
