/*
 * Turns the shape binary in a geometry field into the project's geometry type. The type code in
 * the first four bytes picks a reader, and each reader pulls coordinates from fixed byte offsets
 * into JTS objects. The result is re-encoded as little-endian WKB and passed to
 * GeometryFunc.createGeometry, while empty or unsupported shapes come back as null.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.WKBWriter;

/**
 * 个人地理数据库(mdb)几何字段的解码：字段中存放的是ESRI shape二进制(小端)，
 * 点、多点、线、面及其Z/M类型和通用类型(50-53)；M值不保留。
 */
class GeometryCodec {
    /**
     * One shared factory with default precision and SRID 0 builds every geometry here.
     */
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private GeometryCodec() {
    }

    /**
     * 解码shape二进制；空几何或不支持的类型(如多面体)返回null
     */
    static IGeometry decode(byte[] bytes) {
        // Fewer than four bytes cannot hold the type code, so such input is treated as empty.
        if (bytes == null || bytes.length < 4) {
            return null;
        }
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int shapeType = buf.getInt(0);
        // Only the low byte selects the shape kind; the general types keep flags in the high bits,
        // and the top bit is checked below for Z.
        int baseType = shapeType & 0xFF;
        boolean hasZ;
        switch (baseType) {
            // Z variants always carry Z, the general types only when the top bit is set, and every
            // other code, the M-only variants included, is read as 2D.
            case 11: case 13: case 15: case 18:
                hasZ = true;
                break;
            case 50: case 51: case 52: case 53:
                hasZ = (shapeType & 0x80000000) != 0;
                break;
            default:
                hasZ = false;
                break;
        }

        Geometry geometry;
        switch (baseType) {
            case 1: case 11: case 21: case 52:
                geometry = readPoint(buf, hasZ);
                break;
            case 8: case 18: case 28: case 53:
                // Multipoint layout: bounding box in bytes 4-35, point count at 36, XY pairs from
                // 40.
                geometry = FACTORY.createMultiPointFromCoords(readPoints(buf, 36, 40, hasZ));
                break;
            case 3: case 13: case 23: case 50:
                geometry = readPolyline(buf, hasZ);
                break;
            case 5: case 15: case 25: case 51:
                geometry = readPolygon(buf, hasZ);
                break;
            default:
                return null;
        }
        if (geometry == null || geometry.isEmpty()) {
            return null;
        }
        // Output is 3D only when Z was detected, so heights survive and M values are never carried
        // over.
        byte[] wkb = new WKBWriter(hasZ ? 3 : 2, ByteOrderValues.LITTLE_ENDIAN).write(geometry);
        return GeometryFunc.createGeometry(wkb);
    }

    private static Geometry readPoint(ByteBuffer buf, boolean hasZ) {
        // Point layout: type at 0, X at 4, Y at 12, and Z at 20 for Z types.
        double x = buf.getDouble(4);
        double y = buf.getDouble(12);
        // 空点以NaN表示
        if (Double.isNaN(x) || Double.isNaN(y)) {
            return null;
        }
        Coordinate c = new Coordinate(x, y);
        // A Z-typed point shorter than 28 bytes keeps a 2D coordinate instead of reading past the
        // buffer.
        if (hasZ && buf.capacity() >= 28) {
            c.setZ(buf.getDouble(20));
        }
        return FACTORY.createPoint(c);
    }

    /**
     * 读取点数组；点数在countPos，坐标从pointsPos开始，其后(跳过Z范围)为Z值
     */
    private static Coordinate[] readPoints(ByteBuffer buf, int countPos, int pointsPos, boolean hasZ) {
        int numPoints = buf.getInt(countPos);
        Coordinate[] coords = new Coordinate[numPoints];
        for (int i = 0; i < numPoints; i++) {
            coords[i] = new Coordinate(buf.getDouble(pointsPos + i * 16), buf.getDouble(pointsPos + i * 16 + 8));
        }
        // The Z block follows the XY pairs after a 16-byte Z range; 3 points from offset 40 end at
        // 88, so their Z values start at 104.
        int zPos = pointsPos + numPoints * 16 + 16;
        // Z is read only if the buffer holds every Z value; otherwise all coordinates stay 2D.
        if (hasZ && buf.capacity() >= zPos + numPoints * 8) {
            for (int i = 0; i < numPoints; i++) {
                coords[i].setZ(buf.getDouble(zPos + i * 8));
            }
        }
        return coords;
    }

    /**
     * 按部件拆分线或面的点
     */
    private static List<Coordinate[]> readParts(ByteBuffer buf, boolean hasZ) {
        // Polyline and polygon layout: part count at 36, total point count at 40, one start index
        // per part from 44, then the points.
        int numParts = buf.getInt(36);
        int numPoints = buf.getInt(40);
        // With 2 parts the start indexes fill bytes 44-51, so points begin at 52.
        int pointsPos = 44 + numParts * 4;
        Coordinate[] all = readPoints(buf, 40, pointsPos, hasZ);
        List<Coordinate[]> parts = new ArrayList<>();
        for (int p = 0; p < numParts; p++) {
            int start = buf.getInt(44 + p * 4);
            // Each part runs up to the next part's start index and the last one up to the total;
            // starts 0 and 5 with 9 points give parts of 5 and 4 points.
            int end = p + 1 < numParts ? buf.getInt(44 + (p + 1) * 4) : numPoints;
            Coordinate[] part = new Coordinate[end - start];
            System.arraycopy(all, start, part, 0, end - start);
            parts.add(part);
        }
        return parts;
    }

    private static Geometry readPolyline(ByteBuffer buf, boolean hasZ) {
        List<Coordinate[]> parts = readParts(buf, hasZ);
        // No parts give an empty MultiLineString, which decode turns into null.
        if (parts.size() == 1) {
            return FACTORY.createLineString(parts.get(0));
        }
        return FACTORY.createMultiLineString(parts.stream().map(FACTORY::createLineString)
                .toArray(org.locationtech.jts.geom.LineString[]::new));
    }

    /**
     * 顺时针环为外环，逆时针环为其所在外环的洞
     */
    private static Geometry readPolygon(ByteBuffer buf, boolean hasZ) {
        List<LinearRing> shells = new ArrayList<>();
        List<List<LinearRing>> holes = new ArrayList<>();
        List<LinearRing> pendingHoles = new ArrayList<>();
        for (Coordinate[] part : readParts(buf, hasZ)) {
            // createLinearRing rejects rings of fewer than four points, so those parts are
            // skipped.
            if (part.length < 4) {
                continue;
            }
            LinearRing ring = FACTORY.createLinearRing(part);
            if (Orientation.isCCW(part)) {
                pendingHoles.add(ring);
            } else {
                shells.add(ring);
                // holes is kept parallel to shells: entry i holds the holes of shell i.
                holes.add(new ArrayList<>());
            }
        }
        if (shells.isEmpty()) {
            // 只有逆时针环时都作为外环
            for (LinearRing ring : pendingHoles) {
                shells.add(ring);
                holes.add(new ArrayList<>());
            }
            pendingHoles.clear();
        }
        for (LinearRing hole : pendingHoles) {
            // A hole goes to the first shell containing its first vertex, or to the last shell if
            // none contains it.
            int owner = shells.size() - 1;
            for (int i = 0; i < shells.size(); i++) {
                if (FACTORY.createPolygon(shells.get(i)).contains(FACTORY.createPoint(hole.getCoordinateN(0)))) {
                    owner = i;
                    break;
                }
            }
            holes.get(owner).add(hole);
        }
        Polygon[] polygons = new Polygon[shells.size()];
        for (int i = 0; i < shells.size(); i++) {
            polygons[i] = FACTORY.createPolygon(shells.get(i), holes.get(i).toArray(new LinearRing[0]));
        }
        // With no usable ring the empty MultiPolygon below becomes null in decode.
        if (polygons.length == 1) {
            return polygons[0];
        }
        return FACTORY.createMultiPolygon(polygons);
    }
}
