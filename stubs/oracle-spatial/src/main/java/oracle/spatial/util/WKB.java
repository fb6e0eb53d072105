/*
 * Stand-in for oracle.spatial.util.WKB of Oracle Spatial (sdoutl.jar), which no registry here
 * serves. Only fromSTRUCT, the member the geodatabase part calls, is here.
 */
package oracle.spatial.util;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

import oracle.sql.STRUCT;

/**
 * Converts an SDO_GEOMETRY object to little-endian ISO WKB. Points, line strings, polygons
 * (straight rings and optimized rectangles) and their multi forms are handled; arcs and
 * collections throw.
 */
public class WKB {

    public byte[] fromSTRUCT(STRUCT struct) throws SQLException {
        if (struct == null) {
            return null;
        }
        Object[] attrs = struct.getAttributes();
        int gtype = number(attrs[0]);
        int dim = gtype / 1000 > 0 ? gtype / 1000 : 2;
        int type = gtype % 100;
        double[] ords = numbers((Array) attrs[4]);
        double[] elemInfo = numbers((Array) attrs[3]);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (type == 1 && attrs[2] != null && ords.length == 0) {
            // 点存放在SDO_POINT中
            Object[] p = ((Struct) attrs[2]).getAttributes();
            double[] xyz = dim > 2 ? new double[]{dbl(p[0]), dbl(p[1]), dbl(p[2])} : new double[]{dbl(p[0]), dbl(p[1])};
            writeHeader(out, 1, dim);
            writeCoords(out, xyz, 0, 1, dim);
            return out.toByteArray();
        }

        List<int[]> elements = new ArrayList<>();
        for (int i = 0; i + 2 < elemInfo.length; i += 3) {
            int start = (int) elemInfo[i] - 1;
            int etype = (int) elemInfo[i + 1];
            int interp = (int) elemInfo[i + 2];
            int end = i + 3 < elemInfo.length ? (int) elemInfo[i + 3] - 1 : ords.length;
            if (interp != 1 && !(interp == 3 && etype % 1000 == 3)) {
                throw new SQLException("unsupported SDO_ELEM_INFO interpretation " + interp);
            }
            elements.add(new int[]{start, end, etype, interp});
        }

        switch (type) {
            case 1:
                writeHeader(out, 1, dim);
                writeCoords(out, ords, 0, 1, dim);
                break;
            case 2:
                writeLine(out, ords, elements.get(0), dim);
                break;
            case 3:
                writePolygon(out, ords, elements, 0, elements.size(), dim);
                break;
            case 5:
                writeHeader(out, 4, dim);
                writeInt(out, ords.length / dim);
                for (int i = 0; i < ords.length / dim; i++) {
                    writeHeader(out, 1, dim);
                    writeCoords(out, ords, i * dim, 1, dim);
                }
                break;
            case 6:
                writeHeader(out, 5, dim);
                writeInt(out, elements.size());
                for (int[] e : elements) {
                    writeLine(out, ords, e, dim);
                }
                break;
            case 7: {
                // 每个外环(1003)开始一个面，其后的内环(2003)属于它
                List<Integer> shells = new ArrayList<>();
                for (int i = 0; i < elements.size(); i++) {
                    if (elements.get(i)[2] == 1003) {
                        shells.add(i);
                    }
                }
                writeHeader(out, 6, dim);
                writeInt(out, shells.size());
                for (int s = 0; s < shells.size(); s++) {
                    int to = s + 1 < shells.size() ? shells.get(s + 1) : elements.size();
                    writePolygon(out, ords, elements, shells.get(s), to, dim);
                }
                break;
            }
            default:
                throw new SQLException("unsupported SDO_GTYPE " + gtype);
        }
        return out.toByteArray();
    }

    private void writeLine(ByteArrayOutputStream out, double[] ords, int[] e, int dim) {
        writeHeader(out, 2, dim);
        int n = (e[1] - e[0]) / dim;
        writeInt(out, n);
        writeCoords(out, ords, e[0], n, dim);
    }

    private void writePolygon(ByteArrayOutputStream out, double[] ords, List<int[]> elements, int from, int to, int dim) {
        writeHeader(out, 3, dim);
        writeInt(out, to - from);
        for (int i = from; i < to; i++) {
            int[] e = elements.get(i);
            if (e[3] == 3) {
                // 矩形只存左下和右上两点
                double x1 = ords[e[0]], y1 = ords[e[0] + 1];
                double x2 = ords[e[0] + dim], y2 = ords[e[0] + dim + 1];
                double[] ring = dim > 2
                        ? new double[]{x1, y1, 0, x2, y1, 0, x2, y2, 0, x1, y2, 0, x1, y1, 0}
                        : new double[]{x1, y1, x2, y1, x2, y2, x1, y2, x1, y1};
                writeInt(out, 5);
                writeCoords(out, ring, 0, 5, dim);
            } else {
                int n = (e[1] - e[0]) / dim;
                writeInt(out, n);
                writeCoords(out, ords, e[0], n, dim);
            }
        }
    }

    private void writeHeader(ByteArrayOutputStream out, int wkbType, int dim) {
        out.write(1);
        writeInt(out, dim > 2 ? wkbType + 1000 : wkbType);
    }

    private void writeInt(ByteArrayOutputStream out, int value) {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array(), 0, 4);
    }

    private void writeCoords(ByteArrayOutputStream out, double[] ords, int start, int count, int dim) {
        int outDim = dim > 2 ? 3 : 2;
        ByteBuffer buf = ByteBuffer.allocate(count * outDim * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            for (int d = 0; d < outDim; d++) {
                buf.putDouble(ords[start + i * dim + d]);
            }
        }
        out.write(buf.array(), 0, buf.capacity());
    }

    private static int number(Object value) {
        return ((BigDecimal) value).intValue();
    }

    private static double dbl(Object value) {
        return value == null ? Double.NaN : ((BigDecimal) value).doubleValue();
    }

    private static double[] numbers(Array array) throws SQLException {
        if (array == null) {
            return new double[0];
        }
        Object[] values = (Object[]) array.getArray();
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = ((BigDecimal) values[i]).doubleValue();
        }
        return result;
    }
}
