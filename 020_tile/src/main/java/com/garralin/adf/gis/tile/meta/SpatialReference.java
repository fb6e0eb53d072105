/*
 * Describes a coordinate reference system by its WKID, WKT text, name and a set of origin, scale
 * and tolerance values for XY, Z and M. The no-arg constructor fills geographic defaults with WKID
 * 4326, the static block builds three shared presets on top of those defaults, and fromSrid hands
 * out those same instances by WKID. Because @Data generates setters, a preset changed by one
 * caller changes for all callers, so changes belong on a clone().
 */
package com.garralin.adf.gis.tile.meta;

import lombok.Data;
import lombok.SneakyThrows;

/**
 * 地图参考系统
 */
@Data
public class SpatialReference implements Cloneable{

    public static final String WKT_WGS84 = "GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\",SPHEROID[\"WGS_1984\",6378137.0,298.257223563]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433],AUTHORITY[\"EPSG\",4326]]";
    public static final String WKT_WebMector = "PROJCS[\"WGS_1984_Web_Mercator\",GEOGCS[\"GCS_WGS_1984_Major_Auxiliary_Sphere\",DATUM[\"D_WGS_1984_Major_Auxiliary_Sphere\",SPHEROID[\"WGS_1984_Major_Auxiliary_Sphere\",6378137.0,0.0]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433]],PROJECTION[\"Mercator\"],PARAMETER[\"False_Easting\",0.0],PARAMETER[\"False_Northing\",0.0],PARAMETER[\"Central_Meridian\",0.0],PARAMETER[\"Standard_Parallel_1\",0.0],UNIT[\"Meter\",1.0],AUTHORITY[\"EPSG\",3857]]";
    public static final String WKT_CGCS2000 = "GEOGCS[\"GCS_China_Geodetic_Coordinate_System_2000\",DATUM[\"D_China_2000\",SPHEROID[\"CGCS2000\",6378137.0,298.257222101]],PRIMEM[\"Greenwich\",0.0],UNIT[\"Degree\",0.0174532925199433],AUTHORITY[\"EPSG\",4490]]";

    public static final SpatialReference WGS84 = new SpatialReference();
    public static final SpatialReference CGCS2000 = new SpatialReference();
    public static final SpatialReference WGS84WebMercator;

    static {
        // CGCS2000 starts from the constructor defaults, so only its name, WKT and WKID really
        // change; the origin, scale, tolerance and longitude values set below equal those
        // defaults.
        CGCS2000.setName("GCS_China_Geodetic_Coordinate_System_2000");
        CGCS2000.setWkt(WKT_CGCS2000);
        CGCS2000.setOriginX(-400);
        CGCS2000.setOriginY(-400);
        CGCS2000.setScaleXY(11258999068426.24D);
        CGCS2000.setOriginZ(-100000);
        CGCS2000.setScaleZ(10000);
        CGCS2000.setOriginM(-100000);
        CGCS2000.setScaleM(10000);
        CGCS2000.setToleranceXY(0.000000008983152841195214632567);
        CGCS2000.setToleranceZ(0.001);
        CGCS2000.setToleranceM(0.001);
        CGCS2000.setHighPrecision(true);
        CGCS2000.setLeftLongitude(-180.000000);
        CGCS2000.setWkid(4490);
        CGCS2000.setLatestWKID(4490);

        // WGS84WebMercator is a blank final, so it must be assigned exactly once here; unlike the
        // other presets it gets its own XY origins and scale, an XY tolerance of 0.001 and a left
        // longitude of 0.
        WGS84WebMercator = new SpatialReference();
        WGS84WebMercator.setName("WGS_1984_Web_Mercator");
        WGS84WebMercator.setWkt(WKT_WebMector);
        WGS84WebMercator.setOriginX(-20037700.000000);
        WGS84WebMercator.setOriginY(-30241100.000000);
        WGS84WebMercator.setScaleXY(148923141.92838538);
        WGS84WebMercator.setOriginZ(-100000);
        WGS84WebMercator.setScaleZ(10000);
        WGS84WebMercator.setOriginM(-100000);
        WGS84WebMercator.setScaleM(10000);
        WGS84WebMercator.setToleranceXY(0.001);
        WGS84WebMercator.setToleranceZ(0.001);
        WGS84WebMercator.setToleranceM(0.001);
        WGS84WebMercator.setHighPrecision(true);
        WGS84WebMercator.setLeftLongitude(0.000000);
        WGS84WebMercator.setWkid(3857);
        WGS84WebMercator.setLatestWKID(3857);
    }

    /**
     * Object.clone copies every field, and since all of them are primitives or immutable Strings,
     * the copy can be changed without touching the original preset.
     */
    @Override
    @SneakyThrows
    public SpatialReference clone() {
        try {
            return (SpatialReference) super.clone();
        } catch (java.lang.CloneNotSupportedException e) {
            throw e;
        }
    }

    /**
     * Several WKIDs share the Web Mercator preset, so fromSrid(102100) and fromSrid(3857) return
     * the same object; any WKID not listed, such as 4214, yields null, which callers must check.
     */
    public static SpatialReference fromSrid(int wkid){
        switch (wkid){
            case 4326: return SpatialReference.WGS84;
            case 4490: return SpatialReference.CGCS2000;
            case 900913:
            case 3785:
            case 102113:
            case 102100:
            case 3857: return SpatialReference.WGS84WebMercator;
            default:return null;
        }
    }

    private int wkid;

    private int latestWKID;

    private String wkt;
    /**
     * This default only survives the no-arg constructor; the two-arg constructor replaces it with
     * the name parsed from its WKT.
     */
    private String name = "GCS_WGS_1984";

    //标准参考系信息
    private double originX;
    private double originY;
    private double scaleXY;
    private double originZ;
    private double scaleZ;
    private double originM;
    private double scaleM;
    private double toleranceXY;
    private double toleranceZ;
    private double toleranceM;
    private boolean highPrecision;
    private double leftLongitude;

    public SpatialReference(){
        this.wkt = WKT_WGS84;
        this.originX = -400.0d;
        this.originY = -400.0d;
        this.scaleXY = 11258999068426.24;
        this.originZ = -100000.0d;
        this.scaleZ = 10000.0d;
        this.originM = -100000.0d;
        this.scaleM = 10000.0d;
        this.toleranceXY = 0.000000008983152841195214632567d;
        this.toleranceZ = 0.001d;
        this.toleranceM = 0.001d;
        this.highPrecision = true;
        this.leftLongitude = -180.000000;
        this.wkid = 4326;
        this.latestWKID = this.wkid;
    }

    /**
     * this() runs first, so every grid, tolerance and precision field keeps the geographic
     * defaults; only WKID, latest WKID, WKT and name come from the arguments.
     */
    public SpatialReference(int wkid, String wkt){
        this();
        this.wkid = wkid;
        this.latestWKID = wkid;
        this.wkt = wkt;

        // 取WKT中第一个方括号后、第一个逗号前的部分作为名称，去掉引号
        String name = wkt.substring(wkt.indexOf("[") + 1, wkt.indexOf(","));
        // For WKT_WebMector the slice is "WGS_1984_Web_Mercator" with its quotes, and these two
        // checks strip them; a wkt with no comma, or with its first comma before its first
        // bracket, fails in substring with StringIndexOutOfBoundsException, and a null wkt throws
        // NullPointerException.
        if(name.startsWith("\"")){
            name = name.substring(1);
        }
        if(name.endsWith("\"")){
            name = name.substring(0, name.length() - 1);
        }
        this.name = name;
    }
}
