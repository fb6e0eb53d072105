/*
 * Extends a query filter with a geometry, the name of the field to test it against, and one or
 * several spatial relations. Lombok's @Data supplies equals, hashCode and toString, with the
 * parent's fields included in equality, and the explicit accessors take the place of the ones
 * Lombok would generate.
 */
package com.garralin.adf.gis.geodb.filter;

import com.garralin.adf.gis.basic.geometry.IGeometry;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class SpatialQueryFilter extends QueryFilter implements ISpatialFilter {
    /**
     * Intersects is the single relation until changed; the array form starts null and is kept
     * separately from it.
     */
    private SpatialRelationType spatialRel = SpatialRelationType.Intersects;
    private SpatialRelationType[] spatialRels = null;
    private IGeometry geometry;
    private String geometryField;

    @Override
    public SpatialRelationType getSpatialRel() {
        return this.spatialRel;
    }

    @Override
    public SpatialRelationType[] getSpatialRels() {
        return this.spatialRels;
    }

    @Override
    public IGeometry getGeometry() {
        return this.geometry;
    }

    @Override
    public String getGeometryField() {
        return this.geometryField;
    }

    @Override
    public void setSpatialRel(final SpatialRelationType spatialRel) {
        this.spatialRel = spatialRel;
    }

    @Override
    public void setSpatialRels(final SpatialRelationType[] spatialRels) {
        this.spatialRels = spatialRels;
    }

    @Override
    public void setGeometry(final IGeometry geometry) {
        this.geometry = geometry;
    }

    @Override
    public void setGeometryField(final String geometryField) {
        this.geometryField = geometryField;
    }
}
