package com.garralin.atlas.gis.toolkit.meta.bean;

/**
 * Part of the stand-in for the Atlas GIS toolkit: the coordinate reference system of a feature
 * type. The callers copy it by property name onto their spatial reference DTO.
 */
public class SpatialRef {
    private Integer srid;
    private String name;
    private String wkt;

    public Integer getSrid() {
        return srid;
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWkt() {
        return wkt;
    }

    public void setWkt(String wkt) {
        this.wkt = wkt;
    }
}
