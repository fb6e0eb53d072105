/*
 * A field of shape type that adds the geometry type, coordinate dimensions and spatial reference
 * system needed to describe a geometry column. The constructors that take arguments pass
 * FieldType.Shape and the default length of 50 up to Field, and the coordinate type stays XY
 * unless the five-argument constructor gives another.
 */
package com.garralin.adf.gis.geodb.field;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;

public class GeometryField extends Field implements IField {
    private GeometryType geometryType;
    protected CoordinateType coordinateType = CoordinateType.XY;
    private ISpatialReferenceSystem spatialReferenceSystem;

    /**
     * Through Field's no-argument constructor this leaves the field type null rather than Shape,
     * with nullability true; only the setters fill in the rest.
     */
    public GeometryField() {
    }

    public GeometryField(String name, String aliasName, GeometryType geometryType, ISpatialReferenceSystem spatialReferenceSystem) {
        super(name, aliasName, FieldType.Shape);
        // Null arguments are stored as given; nothing here checks them.
        this.geometryType = geometryType;
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    public GeometryField(String name, String aliasName, GeometryType geometryType, ISpatialReferenceSystem spatialReferenceSystem, CoordinateType coordinateType) {
        super(name, aliasName, FieldType.Shape);
        this.geometryType = geometryType;
        this.spatialReferenceSystem = spatialReferenceSystem;
        this.coordinateType = coordinateType;
    }

    public GeometryType getGeometryType() {
        return geometryType;
    }

    public void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    public CoordinateType getCoordinateType() {
        return coordinateType;
    }

    public void setCoordinateType(CoordinateType coordinateType) {
        this.coordinateType = coordinateType;
    }

    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSystem;
    }

    public void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSystem) {
        this.spatialReferenceSystem = spatialReferenceSystem;
    }
}
