/*
 * Plain mutable bean holding a mapNo string, a geometry string, a scale, a zone width and number,
 * a centroid longitude, x/y bounds and a validity flag, with one getter and setter per field and
 * no other logic.
 */
package com.garralin.adf.dms.common.dto;

public class MapNumber {
    private String mapNo;
    private String geometry;
    /**
     * Primitive fields default to 0, 0.0 and false, so an instance never set reads scale 0 and
     * valid false rather than null.
     */
    private int scale;
    private int zoneWidth;
    private int zoneNumber;
    private double centroidLongitude;
    private double xMin;
    private double xMax;
    private double yMin;
    private double yMax;
    private boolean valid;

    public String getMapNo() {
        return mapNo;
    }

    public void setMapNo(String mapNo) {
        this.mapNo = mapNo;
    }

    public String getGeometry() {
        return geometry;
    }

    public void setGeometry(String geometry) {
        this.geometry = geometry;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getZoneWidth() {
        return zoneWidth;
    }

    public void setZoneWidth(int zoneWidth) {
        this.zoneWidth = zoneWidth;
    }

    public int getZoneNumber() {
        return zoneNumber;
    }

    public void setZoneNumber(int zoneNumber) {
        this.zoneNumber = zoneNumber;
    }

    public double getCentroidLongitude() {
        return centroidLongitude;
    }

    public void setCentroidLongitude(double centroidLongitude) {
        this.centroidLongitude = centroidLongitude;
    }

    /**
     * Accessor names keep the lower-case first letter (getxMin), which java.beans introspection
     * maps back to a property named xMin, matching the field.
     */
    public double getxMin() {
        return xMin;
    }

    public void setxMin(double xMin) {
        this.xMin = xMin;
    }

    public double getxMax() {
        return xMax;
    }

    public void setxMax(double xMax) {
        this.xMax = xMax;
    }

    public double getyMin() {
        return yMin;
    }

    public void setyMin(double yMin) {
        this.yMin = yMin;
    }

    public double getyMax() {
        return yMax;
    }

    public void setyMax(double yMax) {
        this.yMax = yMax;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
