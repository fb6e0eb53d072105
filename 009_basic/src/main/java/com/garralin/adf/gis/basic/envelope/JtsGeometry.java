/*
 * Wraps a JTS Geometry behind the IGeometry interface and records a geometry type and a coordinate
 * dimension beside it. Each factory path (WKB, WKT, text-scanned GeoJSON, merging, type forcing)
 * and each operation that yields a new shape goes through fromJtsGeometry, which derives both
 * recorded values from the data. Those recorded values, not the storage of the coordinates, then
 * decide how many ordinates toWkt, toWkb and toJson write. changeDimension is the one place that
 * edits coordinates and the recorded dimension together. Methods taking another IGeometry cast it
 * to JtsGeometry, and reprojection casts to ProjSpatialReference and shares one proj4j transform
 * cache across all instances. After release the wrapped geometry is null, so most methods return
 * null, false or zero, and the spatial predicates throw.
 */
package com.garralin.adf.gis.basic.envelope;

import com.garralin.adf.gis.basic.LicChecker;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.atlas.license.authorize.LicenseCheck;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.CoordinateSequence;
import org.locationtech.jts.geom.CoordinateSequenceFilter;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryCollection;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.util.GeometryCombiner;
import org.locationtech.jts.geom.util.GeometryEditor;
import org.locationtech.jts.geom.util.GeometryFixer;
import org.locationtech.jts.io.Ordinate;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;
import org.locationtech.jts.operation.polygonize.Polygonizer;
import org.locationtech.jts.simplify.TopologyPreservingSimplifier;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class JtsGeometry implements IGeometry, Cloneable {
    /**
     * The live JTS object. getObject hands it out directly, project changes it in place, and
     * changeDimension either edits it in place (Z to XY) or replaces it (XY to Z).
     */
    Geometry geometry;
    /**
     * The constructor leaves this at Unknown and coordinateType at XY; only fromJtsGeometry sets
     * both from the data, so any direct use of the constructor must assign them itself.
     */
    GeometryType geometryType = GeometryType.Unknown;
    CoordinateType coordinateType = CoordinateType.XY;

    static final GeometryFactory geometryFactory;

    static {
        // The license check runs once, when the class is first initialised, and holds the
        // LicenseCheck class lock while it runs; the shared factory is built only after the check
        // returns.
        synchronized (LicenseCheck.class) {
            LicenseCheck
                    .isValid(LicChecker.EnumModule.modGIS.value);
        }
        // One factory with default settings is shared by both readers and by the Multi* builders
        // in the force methods.
        geometryFactory = new GeometryFactory();
    }

    JtsGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    protected Geometry getGeometry() {
        return this.geometry;
    }

    /**
     * A null input returns null, so the force methods can pass an unset result straight through.
     * An empty geometry is always recorded as XY because no coordinates are inspected.
     */
    public static IGeometry fromJtsGeometry(Geometry geometry) {
        if (geometry == null) return null;

        CoordinateType coordinateType = CoordinateType.XY;
        GeometryType geometryType = GeometryType.Unknown;
        //判断坐标维度
        if (!geometry.isEmpty()) {
            CoordinateSequence coordinateSequence = firstCoordinateSequence(geometry);
            if (coordinateSequence != null) {
                // A sequence can carry a z or m slot whose values are NaN, so the slot alone does
                // not decide the dimension. Only the first point is checked: a line whose first z
                // is NaN is recorded as XY even if later points have z.
                boolean has_z = coordinateSequence.hasZ();
                boolean has_m = coordinateSequence.hasM();
                if (has_z) {
                    //首个点z为nan，不视为3维
                    if (Double.isNaN(coordinateSequence.getZ(0))) {
                        has_z = false;
                    }
                }
                if (has_m) {
                    //首个点m为nan，不视为有m
                    if (Double.isNaN(coordinateSequence.getM(0))) {
                        has_m = false;
                    }
                }

                // Example: a first point (1, 2, 5, NaN) with both slots present gives Z, because
                // the NaN check drops m.
                if (has_z && has_m) {
                    coordinateType = CoordinateType.ZM;
                } else if (has_z) {
                    coordinateType = CoordinateType.Z;
                } else if (has_m) {
                    coordinateType = CoordinateType.M;
                } else {
                    coordinateType = CoordinateType.XY;
                }
            }
        }
        //判断类型
        String geometryTypeStr = geometry.getGeometryType();
        // Matches the JTS type name exactly. MultiLineString is recorded as Polyline, and any name
        // not listed here becomes Unknown.
        switch (geometryTypeStr) {
            case "Point":
                geometryType = GeometryType.Point;
                break;
            case "MultiPoint":
                geometryType = GeometryType.MultiPoint;
                break;
            case "LineString":
                geometryType = GeometryType.LineString;
                break;
            case "MultiLineString":
                geometryType = GeometryType.Polyline;
                break;
            case "LinearRing":
                geometryType = GeometryType.LinearRing;
                break;
            case "Polygon":
                geometryType = GeometryType.Polygon;
                break;
            case "MultiPolygon":
                geometryType = GeometryType.MultiPolygon;
                break;
            case "GeometryCollection":
                geometryType = GeometryType.GeometryCollection;
                break;
            default:
                geometryType = GeometryType.Unknown;
                break;
        }

        JtsGeometry jtsGeometry = new JtsGeometry(geometry);
        jtsGeometry.geometryType = geometryType;
        jtsGeometry.coordinateType = coordinateType;

        return jtsGeometry;
    }

    /**
     * Descends only through the first child of a collection, so a collection holding a point and
     * then a 3D line is judged by the point alone. A polygon is judged by its outer ring. A
     * collection with no children returns null, and the caller then keeps XY.
     */
    private static CoordinateSequence firstCoordinateSequence(Geometry geom) {
        if (geom instanceof Point) {
            return ((Point) geom).getCoordinateSequence();
        } else if (geom instanceof LineString) {
            return ((LineString) geom).getCoordinateSequence();
        } else if (geom instanceof Polygon) {
            return ((Polygon) geom).getExteriorRing().getCoordinateSequence();
        } else if (geom.getNumGeometries() > 0) {
            return firstCoordinateSequence(geom.getGeometryN(0));
        } else {
            return null;
        }
    }


    /**
     * Any read failure, including malformed bytes, is rethrown unchecked with the cause attached.
     */
    public static IGeometry createGeometry(byte[] wkb) {
        try {
            WKBReader reader = new WKBReader(geometryFactory);
            Geometry geometry = reader.read(wkb);
            return fromJtsGeometry(geometry);
        } catch (Exception ex) {
            throw new RuntimeException("从WKB创建几何图形失败", ex);
        }
    }

    /**
     * The message starts with the WKT text that failed, followed by a newline and the error text.
     */
    public static IGeometry createGeometry(String wkt) {
        try {
            WKTReader reader = new WKTReader(geometryFactory);
            Geometry geometry = reader.read(wkt);
            return fromJtsGeometry(geometry);
        } catch (Exception ex) {
            throw new RuntimeException(wkt + "\n创建几何图形失败", ex);
        }
    }

    /**
     * Reads GeoJSON by text search, not with a JSON parser. The type is the text after the first
     * "type" key up to the next comma or closing brace, with quotes removed. The coordinates run
     * from the colon after "coordinates" to the bracket that closes its array. For
     * {"type":"LineString","coordinates":[[100.0,0.0],[101.0,0.0]]} the WKT built is
     * LINESTRING(100.0 0.0,101.0 0.0).
     */
    public static IGeometry createGeometryFromJson(String geoJson) {
        try {
            // 去除json首尾的空白字符
            String jsonString = geoJson.trim();

            // 提取type字段
            int typeIndex = jsonString.indexOf("\"type\"");
            if (typeIndex < 0) {
                throw new RuntimeException("未找到type字段");
            }

            int typeColonIndex = jsonString.indexOf(":", typeIndex);
            int typeCommaIndex = jsonString.indexOf(",", typeColonIndex);
            // When type is the last member there is no later comma, so the closing brace ends the
            // value. With neither, the index is -1 and substring throws, and the outer catch
            // rewraps that.
            if (typeCommaIndex < 0) {
                // 如果没有逗号，则取到}为止
                typeCommaIndex = jsonString.indexOf("}", typeColonIndex);
            }

            String type = jsonString.substring(typeColonIndex + 1, typeCommaIndex)
                    .trim()
                    .replace("\"", "")
                    .trim();

            // 提取coordinates字段
            int coordsIndex = jsonString.indexOf("\"coordinates\"");
            if (coordsIndex < 0) {
                throw new RuntimeException("未找到coordinates字段");
            }

            int coordsColonIndex = jsonString.indexOf(":", coordsIndex);
            // Bracket matching starts at the first [ after the colon and stops on the bracket that
            // brings depth back to zero. For [[1,2],[3,4]] depth runs 1,2,1,2,1,0 and stops at the
            // last ]. With no [ at all, charAt(-1) throws. If no bracket closes, the index ends at
            // the string length and the substring end of length+1 throws. Both errors reach the
            // catch.
            int coordsEndIndex = jsonString.indexOf("[", coordsColonIndex);
            for (int depth = 0; coordsEndIndex < jsonString.length(); coordsEndIndex++) {
                char ch = jsonString.charAt(coordsEndIndex);
                if (ch == '[') depth++;
                else if (ch == ']' && --depth == 0) break;
            }
            // The substring starts right after the colon, so any whitespace before the first
            // bracket is included and then trimmed.
            String jsonCoords = jsonString.substring(coordsColonIndex + 1, coordsEndIndex + 1)
                    .trim();

            // 将JSON坐标转换为WKT坐标格式
            String wktCoords = convertJsonCoords(jsonCoords);
            // A Point's coordinates are a single pair, which convertJsonCoords turns into bare
            // numbers such as 100.0 0.0 with no brackets left to map. Wrapping gives (100.0 0.0),
            // so the WKT becomes POINT(100.0 0.0).
            if (!wktCoords.startsWith("(")) {
                wktCoords = "(" + wktCoords + ")";
            }

            // 构造WKT字符串并转换为几何对象
            String wkt = type.toUpperCase() + wktCoords;

            return createGeometry(wkt);
        } catch (Exception ex) {
            throw new RuntimeException("从GeoJSON创建几何图形失败: " + ex.getMessage(), ex);
        }
    }

    /**
     * Makes one pass over the text. At each [ the first non-blank character after it decides the
     * case: a digit, minus or dot means a number pair, which is copied up to the next ] with
     * commas turned into spaces; anything else means a nested array and becomes (. Every other ]
     * becomes ), and all remaining characters, including commas between pairs, pass through. Trace
     * for [[1,2],[3,4]]: ( then 1 2 then , then 3 4 then ), giving (1 2,3 4).
     */
    private static String convertJsonCoords(String jsonCoords) {
        // 转换JSON坐标格式，[ [ 100.0, 0.0 ], [ 101.0, 0.0 ] ] 转换为
        // ( 100.0  0.0 ,  101.0  0.0  )
        StringBuilder wktBuilder = new StringBuilder();
        int i = 0;
        while (i < jsonCoords.length()) {
            char c = jsonCoords.charAt(i);
            if (c == '[') {
                // 检查是否是坐标对的开始（[后面紧跟数字）
                int j = i + 1;
                while (j < jsonCoords.length() && Character.isWhitespace(jsonCoords.charAt(j))) {
                    j++;
                }
                // 检查下一个字符是否是数字、负号或小数点
                if (j < jsonCoords.length() && (Character.isDigit(jsonCoords.charAt(j)) || jsonCoords.charAt(j) == '-' || jsonCoords.charAt(j) == '.')) {
                    // 这是坐标对的开始，将逗号替换为空格
                    int start = i;
                    // A pair ends at the first ] after its opening bracket, so a pair cannot hold
                    // nested brackets. Three numbers such as [1,2,3] come out as 1 2 3.
                    int coordEnd = jsonCoords.indexOf(']', i);
                    String coordPair = jsonCoords.substring(start + 1, coordEnd); // 去掉[ ]
                    // 将逗号替换为空格
                    String processedCoord = coordPair.replace(",", " ");
                    wktBuilder.append(processedCoord);
                    i = coordEnd + 1; // 跳过 ] 字符
                } else {
                    // 这是嵌套数组的开始，替换为圆括号
                    wktBuilder.append('(');
                    i++;
                }
            } else if (c == ']') {
                // 替换为圆括号
                wktBuilder.append(')');
                i++;
            } else {
                // 其他字符直接追加
                wktBuilder.append(c);
                i++;
            }
        }

        return wktBuilder.toString();
    }

    /**
     * Null or empty lists, entries that are not JtsGeometry, and null or empty geometries are all
     * skipped without error. If nothing usable is left, the result is null.
     */
    public static IGeometry mergeGeometrys(List<IGeometry> geometrys) {
        if (geometrys == null || geometrys.size() == 0) return null;
        List<Geometry> JtsGeometryList = new ArrayList<>();
        for (IGeometry g : geometrys) {
            if (g instanceof JtsGeometry) {
                Geometry jtsGeometry = ((JtsGeometry) g).getGeometry();
                if (jtsGeometry != null && !jtsGeometry.isEmpty()) {
                    JtsGeometryList.add(jtsGeometry);
                }
            }

        }
        if (JtsGeometryList.isEmpty()) return null;

        // GeometryCombiner only gathers the parts and does no overlay, so overlapping inputs stay
        // overlapping. The type and dimension of the combined result are then derived again by
        // fromJtsGeometry.
        Geometry mergedGeo = GeometryCombiner.combine(JtsGeometryList);
        return JtsGeometry.fromJtsGeometry(mergedGeo);
    }

    /**
     * The input must be a JtsGeometry or the cast throws. A Polygon is copied, a MultiPolygon
     * keeps only its first polygon, and line work is polygonized with only the first face kept.
     * Every other type, an empty MultiPolygon, and line work that forms no closed ring all give
     * null.
     */
    public static IGeometry forceToPolygon(IGeometry geom_in) {
        if (geom_in == null) return null;
        Geometry geometry = ((JtsGeometry) geom_in).getGeometry();
        if (geometry == null) return null;

        Geometry res = null;
        if (geometry instanceof Polygon) {
            res = (Polygon) geometry.copy();
        } else if (geometry instanceof MultiPolygon) {
            MultiPolygon multiPolygon = (MultiPolygon) geometry;
            if (multiPolygon.getNumGeometries() > 0) {
                res = (Polygon) multiPolygon.getGeometryN(0).copy();
            }
        } else if (geometry instanceof LineString || geometry instanceof MultiLineString) {
            Polygonizer polygonizer = new Polygonizer();
            polygonizer.add(geometry);
            // Only the first face in the polygonizer's list is kept; any others are discarded.
            List<Polygon> polygons = (List<Polygon>) polygonizer.getPolygons();
            if (!polygons.isEmpty()) {
                //取第一个面
                res = polygons.get(0);
            }
        }
        return fromJtsGeometry(res);
    }

    /**
     * Parts are copied, so the result shares no coordinates with the input. A Polygon becomes a
     * one-part MultiPolygon. A collection keeps only its direct Polygon children, not polygons
     * inside nested collections or MultiPolygon children, and gives null if it has none. Points
     * and lines also give null.
     */
    public static IGeometry forceToMultiPolygon(IGeometry geom_in) {
        if (geom_in == null) return null;
        Geometry geometry = ((JtsGeometry) geom_in).getGeometry();
        if (geometry == null) return null;

        Geometry res = null;
        // This test must come before the GeometryCollection one, because a MultiPolygon is also a
        // GeometryCollection and would otherwise be rebuilt part by part.
        if (geometry instanceof MultiPolygon) {
            res = geometry.copy();
        } else if (geometry instanceof Polygon) {
            res = geometryFactory.createMultiPolygon(new Polygon[]{(Polygon) geometry.copy()});
        } else if (geometry instanceof GeometryCollection) {
            List<Polygon> parts = new ArrayList<>();
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                Geometry g = geometry.getGeometryN(i);
                if (g instanceof Polygon) {
                    parts.add((Polygon) g.copy());
                }
            }
            if (!parts.isEmpty()) {
                res = geometryFactory.createMultiPolygon(parts.toArray(new Polygon[0]));
            }
        }
        return fromJtsGeometry(res);
    }

    /**
     * A MultiLineString keeps only its first line. A Polygon yields a copy of its outer ring,
     * which fromJtsGeometry records as LinearRing rather than LineString, and its holes are
     * dropped. Points and other types give null.
     */
    public static IGeometry forceToLineString(IGeometry geom_in) {
        if (geom_in == null) return null;
        Geometry geometry = ((JtsGeometry) geom_in).getGeometry();
        if (geometry == null) return null;

        Geometry res = null;
        // A LinearRing is also a LineString, so it is copied here unchanged and keeps its ring
        // type.
        if (geometry instanceof LineString) {
            res = (LineString) geometry.copy();
        } else if (geometry instanceof MultiLineString) {
            MultiLineString multiLine = (MultiLineString) geometry;
            if (multiLine.getNumGeometries() > 0) {
                res = (LineString) multiLine.getGeometryN(0).copy();
            }
        } else if (geometry instanceof Polygon) {
            res = ((Polygon) geometry).getExteriorRing().copy();
        }
        return fromJtsGeometry(res);
    }

    /**
     * A Polygon becomes one line per ring, outer ring first and then each hole in order; a polygon
     * with two holes gives a three-part MultiLineString. Points, MultiPolygons and other
     * collections give null.
     */
    public static IGeometry forceToMultiLineString(IGeometry geom_in) {
        if (geom_in == null) return null;
        Geometry geometry = ((JtsGeometry) geom_in).getGeometry();
        if (geometry == null) return null;

        Geometry res = null;
        if (geometry instanceof MultiLineString) {
            res = geometry.copy();
        } else if (geometry instanceof LineString) {
            res = geometryFactory.createMultiLineString(new LineString[]{(LineString) geometry.copy()});
        } else if (geometry instanceof Polygon) {
            Polygon poly = (Polygon) geometry;
            // Sized as 1 + hole count, so index 0 holds the shell and index i+1 holds hole i.
            LineString[] lines = new LineString[1 + poly.getNumInteriorRing()];
            lines[0] = (LineString) poly.getExteriorRing().copy();
            for (int i = 0; i < poly.getNumInteriorRing(); i++) {
                lines[i + 1] = (LineString) poly.getInteriorRingN(i).copy();
            }
            res = geometryFactory.createMultiLineString(lines);
        }
        return fromJtsGeometry(res);
    }

    /**
     * Returns the wrapped JTS object itself, so changes made through it are seen by this wrapper.
     * A later XY-to-Z changeDimension replaces the wrapped object, which leaves earlier references
     * pointing at the old one.
     */
    @Override
    public Object getObject() {
        return getGeometry();
    }

    @Override
    public GeometryType getType() {

        return this.geometryType;
    }

    @Override
    public CoordinateType getCoordinateType() {

        return this.coordinateType;
    }

    /**
     * Only two cases edit coordinates: Z or ZM to XY blanks z and m, and XY to Z or ZM adds z.
     * Every other change, such as XY to M or Z to ZM, only updates the recorded type. A released
     * wrapper or an unchanged type returns without doing anything.
     */
    @Override
    public void changeDimension(CoordinateType newCoordinateType) {
        if (this.getGeometry() == null) return;
        CoordinateType oldCoordinateType = this.coordinateType;
        if (oldCoordinateType == newCoordinateType) return;
        //将带z的（Z、ZM）转成2维
        if (newCoordinateType == CoordinateType.XY && (oldCoordinateType == CoordinateType.Z || oldCoordinateType == CoordinateType.ZM)) {
            // 创建一个过滤器来将Z和M设置为NaN
            CoordinateSequenceFilter filter = new CoordinateSequenceFilter() {
                @Override
                public void filter(CoordinateSequence seq, int i) {
                    // 其他维度的坐标保持不变
                    seq.setOrdinate(i, 2, Double.NaN); // z
                    if (seq.hasM()) {
                        seq.setOrdinate(i, 3, Double.NaN); // m
                    }
                }

                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public boolean isGeometryChanged() {
                    // Reporting a change makes JTS drop its cached envelope after the edit.
                    return true;
                }
            };

            // 应用过滤器
            this.geometry.apply(filter);
        }
        //2维的改为3维
        else if (oldCoordinateType == CoordinateType.XY && (newCoordinateType == CoordinateType.Z || newCoordinateType == CoordinateType.ZM)) {
            // This filter runs after the rebuild below, which gives every coordinate a z slot. NaN
            // z values become 0 and existing z values are kept, e.g. (1, 2) becomes (1, 2, 0). No
            // m values are written, even when the target is ZM.
            CoordinateSequenceFilter filter = new CoordinateSequenceFilter() {
                @Override
                public void filter(CoordinateSequence seq, int i) {

                    if (Double.isNaN(seq.getOrdinate(i, 2))) {
                        seq.setOrdinate(i, 2, 0); // z
                    }
                }

                @Override
                public boolean isDone() {
                    return false;
                }

                @Override
                public boolean isGeometryChanged() {
                    return true;
                }
            };

            // XY-only coordinates cannot hold z, so rebuild them with a z ordinate first.
            this.geometry = new GeometryEditor(this.geometry.getFactory()).edit(this.geometry, new GeometryEditor.CoordinateOperation() {
                @Override
                public Coordinate[] edit(Coordinate[] coordinates, Geometry geom) {
                    Coordinate[] res = new Coordinate[coordinates.length];
                    for (int k = 0; k < coordinates.length; k++) {
                        res[k] = new Coordinate(coordinates[k].x, coordinates[k].y, coordinates[k].getZ());
                    }
                    return res;
                }
            });

            // 应用过滤器
            this.geometry.apply(filter);

        }
        // Reached for every pair of different types, including the pairs that changed no
        // coordinates.
        this.coordinateType = newCoordinateType;
    }


    @Override
    public IEnvelope getEnvelope() {
        if (this.getGeometry() == null) return null;
        Envelope envelope = geometry.getEnvelopeInternal();
        if (envelope == null) return null;
        // Only the x and y bounds are carried over; the z range is not.
        return JtsEnvelope.createEnvelope(envelope.getMinX(), envelope.getMinY(), envelope.getMaxX(), envelope.getMaxY());
    }

    @Override
    public String toWkt() {
        if (this.getGeometry() == null) return null;
        // The writer's dimension and ordinate set follow the recorded coordinateType, not the
        // storage of the sequences. A geometry recorded as XY prints only x and y even if z values
        // are stored. M uses three ordinates, with m in the third place.
        int dim = 2;
        EnumSet <Ordinate> outputOrdinates;
        switch (coordinateType) {
            case Z:
                dim = 3;
                outputOrdinates = EnumSet.of(Ordinate.X, Ordinate.Y, Ordinate.Z);
                break;
            case M:
                dim = 3;
                outputOrdinates = EnumSet.of(Ordinate.X, Ordinate.Y, Ordinate.M);
                break;
            case ZM:
                dim = 4;
                outputOrdinates = EnumSet.of(Ordinate.X, Ordinate.Y, Ordinate.Z, Ordinate.M);
                break;
            case XY:
            default:
                dim = 2;
                outputOrdinates = EnumSet.of(Ordinate.X, Ordinate.Y);
                break;
        }
        WKTWriter writer = new WKTWriter(dim);
        writer.setOutputOrdinates(outputOrdinates);
        return writer.write(geometry);
    }

    @Override
    public String toEWkt(int nSRID) {
        if (this.getGeometry() == null) return null;
        // The SRID is added unchecked: nSRID 4326 gives SRID=4326; followed by the toWkt text.
        String wkt = toWkt();
        return "SRID=" + nSRID + ";" + wkt;
    }

    @Override
    public byte[] toWkb() {
        if (this.getGeometry() == null) return null;
        // Uses the same mapping as toWkt, so WKT and WKB from the same object carry the same
        // ordinates.
        int dim = 2;
        EnumSet <Ordinate> outputOrdinates;
        switch (coordinateType) {
            case Z:
                dim = 3;
                outputOrdinates = EnumSet.of(Ordinate.X, Ordinate.Y, Ordinate.Z);
                break;
            case M:
                dim = 3;
                outputOrdinates = EnumSet.of(Ordinate.X, Ordinate.Y, Ordinate.M);
                break;
            case ZM:
                dim = 4;
                outputOrdinates = EnumSet.of(Ordinate.X, Ordinate.Y, Ordinate.Z, Ordinate.M);
                break;
            case XY:
            default:
                dim = 2;
                outputOrdinates = EnumSet.of(Ordinate.X, Ordinate.Y);
                break;
        }
        WKBWriter writer = new WKBWriter(dim);
        writer.setOutputOrdinates(outputOrdinates);
        return writer.write(geometry);
    }

    @Override
    public byte[] toEWkb(int nSRID) {
        if (this.getGeometry() == null) return null;
        byte[] wkb = this.toWkb();
        // An empty byte array is treated like a null one. Otherwise the plain WKB and the SRID are
        // passed to GeometryFunc.toEWkb.
        if (wkb == null || wkb.length < 1) return null;
        return GeometryFunc.toEWkb(wkb, nSRID);
    }

    @Override
    public String toJson() {
        // The type member is the JTS type name, which for the standard types matches the GeoJSON
        // name; a LinearRing is written as LinearRing. The output has no spaces: a point at (1, 2)
        // gives {"type":"Point","coordinates":[1.0,2.0]}.
        if (this.getGeometry() == null) return null;

        // 开始构建JSON字符串
        StringBuilder json = new StringBuilder();
        json.append("{\"type\":\"");
        json.append(this.geometry.getGeometryType());
        json.append("\",\"coordinates\":");

        // 根据几何类型构建相应的坐标数组
        appendGeometryJson(this.geometry, json);

        json.append("}");

        return json.toString();
    }

    /**
     * Bracket nesting follows the type. A point is one pair, a line is a list of pairs, a polygon
     * is a list of rings with the shell first, and a collection is a list of its parts' arrays
     * built recursively, so a MultiPolygon has four levels of brackets. A mixed GeometryCollection
     * writes only its parts' coordinates, not their types, and a type matched by no branch appends
     * nothing.
     */
    private void appendGeometryJson(Geometry geom, StringBuilder json) {
        // 根据几何图形的不同类型处理坐标
        if (geom instanceof Point) {
            appendCoordinateJson(((Point) geom).getCoordinate(), json);
        } else if (geom instanceof LineString) {
            LineString line = (LineString) geom;
            json.append("[");
            for (int i = 0; i < line.getNumPoints(); i++) {
                if (i > 0) json.append(",");
                appendCoordinateJson(line.getCoordinateN(i), json);
            }
            json.append("]");
        } else if (geom instanceof Polygon) {
            Polygon polygon = (Polygon) geom;
            json.append("[");
            // 外环
            LineString exteriorRing = polygon.getExteriorRing();
            json.append("[");
            for (int i = 0; i < exteriorRing.getNumPoints(); i++) {
                if (i > 0) json.append(",");
                appendCoordinateJson(exteriorRing.getCoordinateN(i), json);
            }
            json.append("]");

            // 内环
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                json.append(",[");
                LineString interiorRing = polygon.getInteriorRingN(i);
                for (int j = 0; j < interiorRing.getNumPoints(); j++) {
                    if (j > 0) json.append(",");
                    appendCoordinateJson(interiorRing.getCoordinateN(j), json);
                }
                json.append("]");
            }
            json.append("]");
        } else if (geom instanceof GeometryCollection) {
            GeometryCollection collection = (GeometryCollection) geom;
            json.append("[");
            for (int i = 0; i < collection.getNumGeometries(); i++) {
                if (i > 0) json.append(",");
                Geometry subGeom = collection.getGeometryN(i);
                // 对于MultiPoint，每个点应该是一个[x,y]坐标
                if (geom instanceof MultiPoint) {
                    appendCoordinateJson(subGeom.getCoordinate(), json);
                } else {
                    // 对于其他集合类型，递归处理
                    appendGeometryJson(subGeom, json);
                }
            }
            json.append("]");
        }
    }

    /**
     * Numbers use Java's default double text, so 1 becomes 1.0. z is added only when the recorded
     * type is Z or ZM and the value is not NaN, and m is never written: a ZM point (1, 2, 3) gives
     * [1.0,2.0,3.0].
     */
    private void appendCoordinateJson(Coordinate coord, StringBuilder json) {
        json.append("[");
        json.append(coord.x);
        json.append(",");
        json.append(coord.y);
        // 如果有Z维度，也包含进去
        if (!Double.isNaN(coord.z) && (this.coordinateType == CoordinateType.Z || this.coordinateType == CoordinateType.ZM)) {
            json.append(",");
            json.append(coord.z);
        }
        json.append("]");
    }

    @Override
    public boolean isEmpty() {
        // A released wrapper counts as empty.
        if (this.getGeometry() == null) return true;
        return this.geometry.isEmpty();
    }

    @Override
    public IGeometry clone() {
        if (this.getGeometry() == null) return null;

        // The copy goes back through fromJtsGeometry, so the clone's type and dimension are
        // derived again from the data, not copied. After changeDimension from XY to M the
        // coordinates are unchanged, so the clone is recorded as XY.
        return fromJtsGeometry(this.geometry.copy());
    }

    @Override
    public boolean isValid() {
        // A released wrapper is reported as invalid instead of throwing.
        if (this.getGeometry() == null) return false;

        return this.geometry.isValid();
    }

    @Override
    public IGeometry makeValid() {
        if (this.getGeometry() == null) return null;
        // GeometryFixer builds a repaired geometry. A repair that leaves nothing gives null rather
        // than an empty wrapper.
        Geometry newGeo = GeometryFixer.fix(this.geometry);
        if (newGeo == null || newGeo.isEmpty()) return null;

        return fromJtsGeometry(newGeo);
    }

    @Override
    public IGeometry simplify(double dTolerance) {
        if (this.getGeometry() == null) return null;
        // The topology-preserving simplifier keeps rings from collapsing or crossing. dTolerance
        // is a distance in the geometry's own coordinate units.
        return fromJtsGeometry(TopologyPreservingSimplifier.simplify(this.geometry, dTolerance));
    }

    @Override
    public double getArea() {
        if (this.getGeometry() == null) return 0.0;
        // Planar area in squared coordinate units; lines and points give 0, and a released wrapper
        // gives 0.0.
        return this.geometry.getArea();
    }

    @Override
    public double getLenth() {
        if (this.getGeometry() == null) return 0.0;
        // For polygons this is the perimeter, with holes included; points give 0.
        return this.geometry.getLength();
    }

    @Override
    public com.garralin.adf.gis.basic.geometry.Coordinate getCentroid() {
        if (this.getGeometry() == null) return null;

        Point point = this.geometry.getCentroid();
        if (point != null) {
            Coordinate coordinate = point.getCoordinate();
            // A NaN z is returned as 0 in the new coordinate.
            return new com.garralin.adf.gis.basic.geometry.Coordinate(coordinate.x, coordinate.y, Double.isNaN(coordinate.z) ? 0 : coordinate.z);
        }
        return null;
    }

    @Override
    public com.garralin.adf.gis.basic.geometry.Coordinate getPointOnSurface() {
        if (this.getGeometry() == null) return null;
        // The interior point always lies on the geometry, unlike the centroid, which can fall
        // outside a concave polygon.
        Point point = this.getGeometry().getInteriorPoint();
        if (point != null) {
            Coordinate coordinate = point.getCoordinate();
            return new com.garralin.adf.gis.basic.geometry.Coordinate(coordinate.x, coordinate.y, Double.isNaN(coordinate.z) ? 0 : coordinate.z);
        }

        return null;
    }

    @Override
    public IGeometry buffer(double distance) {
        if (this.getGeometry() == null) return null;
        // A negative distance shrinks polygons. The result is returned even when empty, unlike the
        // overlay methods below.
        return fromJtsGeometry(this.getGeometry().buffer(distance));
    }

    @Override
    public IGeometry difference(IGeometry geometry) {
        if (this.getGeometry() == null) return null;
        // The argument must be a JtsGeometry. An empty result is returned as null, so callers must
        // test for null rather than isEmpty; intersection and union follow the same rule.
        Geometry res = this.geometry.difference(((JtsGeometry) geometry).getGeometry());
        if (res == null || res.isEmpty()) return null;
        return fromJtsGeometry(res);
    }

    @Override
    public IGeometry intersection(IGeometry geometry) {
        if (this.getGeometry() == null) return null;
        Geometry res = this.geometry.intersection(((JtsGeometry) geometry).getGeometry());
        if (res == null || res.isEmpty()) return null;
        return fromJtsGeometry(res);
    }

    @Override
    public IGeometry union(IGeometry geometry) {
        if (this.getGeometry() == null) return null;
        Geometry res = this.geometry.union(((JtsGeometry) geometry).getGeometry());
        if (res == null || res.isEmpty()) return null;
        return fromJtsGeometry(res);
    }

    @Override
    public IGeometry projectToCopy(ISpatialReferenceSystem originSpatialReference, ISpatialReferenceSystem newSpatialReference) {
        if (this.getGeometry() == null) return null;
        // Only the deep copy is transformed, so this object is left unchanged. When either
        // reference is null or both CRSs are equal, the copy comes back unprojected, because
        // transformGeometry reports success in those cases.
        Geometry geoCopy = this.geometry.copy();

        if (transformGeometry(originSpatialReference, newSpatialReference, geoCopy)) {
            return fromJtsGeometry(geoCopy);
        }
        return null;
    }

    @Override
    public boolean project(ISpatialReferenceSystem originSpatialReference, ISpatialReferenceSystem newSpatialReference) {
        if (this.getGeometry() == null) return false;
        // Changes this geometry's coordinates in place; the recorded type and dimension stay as
        // they were.
        return transformGeometry(originSpatialReference, newSpatialReference, this.geometry);
    }

    /**
     * One factory and one cache serve every instance.
     */
    private static final CoordinateTransformFactory  transformFactory = new CoordinateTransformFactory ();
    /**
     * Keyed by the two proj4 parameter strings joined with an underscore. The concurrent map lets
     * threads share it, and nothing here ever removes an entry.
     */
    private static final Map<String, CoordinateTransform> transformCache = new ConcurrentHashMap<>();

    private boolean transformGeometry(ISpatialReferenceSystem fromSRS, ISpatialReferenceSystem toSRS, Geometry geometry) {
        // Both references must be ProjSpatialReference or the casts throw. A null reference or
        // null CRS on either side, or two equal CRSs, means no transform and a true result.
        CoordinateReferenceSystem fromCRS = fromSRS == null ? null : ((ProjSpatialReference)fromSRS).getCrs();
        CoordinateReferenceSystem toCRS = toSRS == null ? null : ((ProjSpatialReference)toSRS).getCrs();

        if (fromCRS == null || toCRS == null) {
            return true;
        }

        if (fromCRS.equals(toCRS)) {
            return true; // 不需要转换
        }

        // 使用缓存提高性能
        String key = fromCRS.getParameterString() + "_" + toCRS.getParameterString();
        // computeIfAbsent builds each transform at most once per key, and every later call with
        // the same pair reuses it.
        CoordinateTransform transform = transformCache.computeIfAbsent(key,
                k -> transformFactory.createTransform(fromCRS, toCRS));

        // 应用转换到几何对象的所有坐标
        geometry.apply(new CoordinateSequenceFilter() {
            @Override
            public void filter(CoordinateSequence seq, int i) {
                double x = seq.getOrdinate(i, 0);
                double y = seq.getOrdinate(i, 1);
                // Each coordinate is transformed on its own. z is passed in, and written back,
                // only when it is not NaN, so 2D points stay 2D.
                double z = seq.getOrdinate(i, 2);

                ProjCoordinate src = new ProjCoordinate(x, y);
                // 如果Z坐标不是NaN，则包含Z坐标
                if (!Double.isNaN(z)) {
                    src.z = z;
                }
                ProjCoordinate dst = new ProjCoordinate();

                ProjCoordinate result = transform.transform(src, dst);

                // Only x and y are replaced here; z follows below under the same NaN test.
                seq.setOrdinate(i, 0, result.x);
                seq.setOrdinate(i, 1, result.y);
                // 设置Z坐标（如果有）
                if (!Double.isNaN(z)) {
                    seq.setOrdinate(i, 2, result.z);
                }
            }

            @Override
            public boolean isDone() {
                return false;
            }

            @Override
            public boolean isGeometryChanged() {
                return true;
            }
        });

        // Success is reported once the filter has visited every coordinate.
        return true;
    }

    @Override
    public boolean contains(IGeometry geometry) {
        // This predicate and the seven after it throw on a released wrapper instead of returning
        // false, and each casts its argument to JtsGeometry.
        if (this.getGeometry() == null)
            throw new RuntimeException("几何图形为空");
        return this.geometry.contains(((JtsGeometry) geometry).getGeometry());
    }

    @Override
    public boolean intersects(IGeometry geometry) {
        if (this.getGeometry() == null)
            throw new RuntimeException("几何图形为空");
        return this.geometry.intersects(((JtsGeometry) geometry).getGeometry());
    }

    @Override
    public boolean crosses(IGeometry geometry) {
        if (this.getGeometry() == null)
            throw new RuntimeException("几何图形为空");
        return this.geometry.crosses(((JtsGeometry) geometry).getGeometry());
    }

    @Override
    public boolean disjoint(IGeometry geometry) {
        if (this.getGeometry() == null)
            throw new RuntimeException("几何图形为空");
        return this.geometry.disjoint(((JtsGeometry) geometry).getGeometry());
    }

    @Override
    public boolean equals(IGeometry geometry) {
        if (this.getGeometry() == null)
            throw new RuntimeException("几何图形为空");
        // An overload for IGeometry, separate from Object.equals. The JTS call tests topological
        // equality, so the same shape with its points in a different order counts as equal.
        return this.geometry.equals(((JtsGeometry) geometry).getGeometry());
    }

    @Override
    public boolean overlaps(IGeometry geometry) {
        if (this.getGeometry() == null)
            throw new RuntimeException("几何图形为空");
        return this.geometry.overlaps(((JtsGeometry) geometry).getGeometry());
    }

    @Override
    public boolean touches(IGeometry geometry) {
        if (this.getGeometry() == null)
            throw new RuntimeException("几何图形为空");
        return this.geometry.touches(((JtsGeometry) geometry).getGeometry());
    }

    @Override
    public boolean within(IGeometry geometry) {
        if (this.getGeometry() == null)
            throw new RuntimeException("几何图形为空");
        return this.geometry.within(((JtsGeometry) geometry).getGeometry());
    }

    @Override
    public void release() {
        // Drops the reference so the JTS object can be collected. The recorded type and dimension
        // are kept, so getType still reports the old type.
        if (this.geometry != null) {
            this.geometry = null;
        }
        return;

    }
}
