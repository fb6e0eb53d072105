/*
 * Converts 3D Tiles bounding volumes to region form: west, south, east and north in radians, then
 * minimum and maximum height in metres. It can also merge several volumes into one region. A
 * region passes through unchanged. A box has the corners of its enclosing box moved by its
 * transform, and ECEFtoWGS84 turns them into longitude, latitude and height. union reduces each
 * volume with regionValues and keeps the outer bounds.
 */
package com.garralin.adf.gis.tile.model3d.parse;

import com.garralin.adf.gis.tile.dataset.MatrixUtils;
import com.garralin.adf.gis.tile.dataset.Vector3d;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoundingVolumeUtil {

    /**
     * For a region this returns the values array itself, so changing the result changes the
     * volume. A box is read as a center at indexes 0 to 2 and half-axis vectors at 3 to 5, 6 to 8
     * and 9 to 11, and it needs a 16-element transform. A sphere reaches the RuntimeException, and
     * a null type makes the switch throw NullPointerException.
     */
    public static double[] regionValues(Tiles3dBoundingVolume boundingVolume) {
        Tiles3dBoundingVolume.Type type = boundingVolume.getType();
        double[] values = boundingVolume.getValues();
        switch (type) {
            case region:
                return values;
            case box:
                // Uses the axis-aligned box that encloses the oriented box, whose extent on each
                // axis is the sum of the absolute half-axis components, before the transform.
                double hx = Math.abs(values[3]) + Math.abs(values[6]) + Math.abs(values[9]);
                double hy = Math.abs(values[4]) + Math.abs(values[7]) + Math.abs(values[10]);
                double hz = Math.abs(values[5]) + Math.abs(values[8]) + Math.abs(values[11]);
                // With center (10,0,0) and half-axes (1,0,0), (0,2,0), (0,0,3), x runs from 9 to
                // 11, y from -2 to 2 and z from -3 to 3.
                double xMin = values[0] - hx;
                double yMin = values[1] - hy;
                double zMin = values[2] - hz;
                double xMax = values[0] + hx;
                double yMax = values[1] + hy;
                double zMax = values[2] + hz;
                List<Vector3d> vectors = new ArrayList<>();
                vectors.add(new Vector3d(xMin, yMin, zMin));
                vectors.add(new Vector3d(xMin, yMax, zMin));
                vectors.add(new Vector3d(xMax, yMax, zMin));
                vectors.add(new Vector3d(xMax, yMin, zMin));
                vectors.add(new Vector3d(xMin, yMin, zMax));
                vectors.add(new Vector3d(xMin, yMax, zMax));
                vectors.add(new Vector3d(xMax, yMax, zMax));
                vectors.add(new Vector3d(xMax, yMin, zMax));

                // -Double.MAX_VALUE is used because Double.MIN_VALUE is positive; with these
                // starts the first corner sets every bound.
                double minX = Double.MAX_VALUE;
                double maxX = -Double.MAX_VALUE;
                double minY = Double.MAX_VALUE;
                double maxY = -Double.MAX_VALUE;
                double minZ = Double.MAX_VALUE;
                double maxZ = -Double.MAX_VALUE;
                for (Vector3d vector3d : vectors) {
                    // Each corner is a 1×4 row vector with w=1, multiplied on the left of the 4×4
                    // matrix built from the transform. The product's first three entries are
                    // treated as earth-centred metres. Longitude and latitude come back in degrees
                    // and are turned into radians to fit the region layout.
                    double[][] oriPnt = MatrixUtils.toMatrix(new double[]{vector3d.getX(),vector3d.getY(), vector3d.getZ(), 1}, 1,4);
                    double[][] realPnt = MatrixUtils.multiply(oriPnt, MatrixUtils.toMatrix(boundingVolume.getTransform(), 4, 4));
                    double[] geoPnt = ECEFtoWGS84(realPnt[0][0],realPnt[0][1],realPnt[0][2]);
                    minX = Math.min(minX,toRadians(geoPnt[0]));
                    maxX = Math.max(maxX,toRadians(geoPnt[0]));
                    minY = Math.min(minY,toRadians(geoPnt[1]));
                    maxY = Math.max(maxY,toRadians(geoPnt[1]));
                    minZ = Math.min(minZ,geoPnt[2]);
                    maxZ = Math.max(maxZ,geoPnt[2]);
                }
                return new double[]{minX,minY,maxX,maxY,minZ,maxZ};
            default:
                throw new RuntimeException("不支持的BoundingVolume类型 : " + type);
        }
    }

    /**
     * Uses the same "region" key that parseBoundingVolume reads inside a boundingVolume object.
     */
    public static Map<String, double[]> region(Tiles3dBoundingVolume boundingVolume) {
        Map<String, double[]> map = new HashMap<>();
        map.put("region", regionValues(boundingVolume));
        return map;
    }

    /**
     * Returns a new region-typed volume with no transform. A sphere anywhere in the list makes
     * regionValues throw.
     */
    public static Tiles3dBoundingVolume union(List<Tiles3dBoundingVolume> boundingVolumes) {
        Tiles3dBoundingVolume union = new Tiles3dBoundingVolume();
        union.setType(Tiles3dBoundingVolume.Type.region);
        if (!boundingVolumes.isEmpty()) {
            // These starts lie outside any radian longitude or latitude, so the first volume
            // replaces them. For example, [0,0,1,1,5,10] and [-1,0.5,0.5,1.2,0,20] merge into
            // [-1,0,1,1.2,0,20].
            double minRad = 180.0;
            double minPol = 90.0;
            double maxRad = -180.0;
            double maxPol = -90.0;
            double minHeight = Double.MAX_VALUE;
            double maxHeight = -Double.MAX_VALUE;
            for (Tiles3dBoundingVolume volume : boundingVolumes) {
                double[] rv = regionValues(volume);
                minRad = Math.min(minRad, rv[0]);
                minPol = Math.min(minPol, rv[1]);
                maxRad = Math.max(maxRad, rv[2]);
                maxPol = Math.max(maxPol, rv[3]);
                minHeight = Math.min(minHeight, rv[4]);
                maxHeight = Math.max(maxHeight, rv[5]);
            }
            union.setValues(new double[]{
                    minRad, minPol, maxRad, maxPol, minHeight, maxHeight});
        } else {
            // 给个默认范围
            union.setValues(new double[]{
                    -Math.PI, -Math.PI / 2,
                    Math.PI, Math.PI / 2,
                    -9999, 9999});
        }

        return union;
    }

    private static double toRadians(double degree) {
        return degree * Math.PI / 180;
    }
    private static double toDegrees(double radian) {
        return radian * 180 / Math.PI;
    }

    /**
     * WGS84转ECEF
     */
    public static double[] WGS84toECEF(double lat, double lon, double alt) {
        // Takes latitude before longitude, both in degrees, and returns X, Y, Z in metres. At
        // (0,0,0), sinLat is 0, N is a and the result is (6378137,0,0). At latitude 90, N becomes
        // a²/b and Z comes out as b.
        double latRad = toRadians(lat);
        double lonRad = toRadians(lon);
        double a = 6378137.0;  // 地球长半轴（米）
        double b = 6356752.31424518; // 地球短半轴（米）
        double e2 = (a * a - b * b) / (a * a); // 第一偏心率的平方
        double cosLat = Math.cos(latRad);
        double sinLat = Math.sin(latRad);
        double cosLon = Math.cos(lonRad);
        double sinLon = Math.sin(lonRad);
        double N = a / Math.sqrt(1 - e2 * sinLat * sinLat);
        double X = (N + alt) * cosLat * cosLon;
        double Y = (N + alt) * cosLat * sinLon;
        double Z = (N * (b * b) / (a * a) + alt) * sinLat;
        return new double[]{X, Y, Z};
    }

    /**
     * ECEF转WGS84
     */
    public static double[] ECEFtoWGS84(double x, double y, double z) {
        // Uses one closed-form step through the parametric latitude theta, with no iteration. It
        // returns longitude first, then latitude in degrees, then height. For (6378137,0,0), p is
        // a, theta, lon and lat are 0, N is a and alt is 0.
        double a = 6378137.0; // 地球长半轴（米）
        double b = 6356752.31424518; // 地球短半轴（米）
        double e = Math.sqrt((a * a - b * b) / (a * a)); // 第一偏心率
        double ep = Math.sqrt((a * a - b * b) / (b * b)); // 第二偏心率
        double p = Math.sqrt(x * x + y * y);
        double theta = Math.atan2(z * a, p * b);
        double lon = Math.atan2(y, x);
        double lat = Math.atan2(z + ep * ep * b * Math.pow(Math.sin(theta), 3),
                p - e * e * a * Math.pow(Math.cos(theta), 3));
        double N = a / Math.sqrt(1 - e * e * Math.pow(Math.sin(lat), 2));
        double alt = p / Math.cos(lat) - N;
        return new double[]{toDegrees(lon), toDegrees(lat), alt};
    }


}
