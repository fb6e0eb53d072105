/*
 * Extends a row with a geometry and its feature class. The shape field's index is resolved once at
 * construction, setGeometry stores the geometry both in its own field and in the value array, and
 * release frees the row's data before releasing the geometry.
 */
package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.field.IFields;

public class Feature extends Row implements IFeature {

    private IFeatureClass featureClass;
    private IGeometry geometry;

    private int shapeFieldIndex = -1;

    public Feature(IFeatureClass fc, String oidField, String shapeField, IFields fields) {
        super(fc, oidField, fields);

        featureClass = fc;
        if (shapeField != null && shapeField.length() > 0) {
            shapeFieldIndex = fields.findFieldIndex(shapeField);
        }
    }

    @Override
    public IFeatureClass getFeatureClass() {
        return featureClass;
    }

    @Override
    public IGeometry getGeometry() {
        return this.geometry;
    }

    @Override
    public void setGeometry(IGeometry geom) {
        geometry = geom;
        // At index -1 the row ignores the write, so the geometry is then held only in the field
        // above.
        setValue(shapeFieldIndex, geom);
    }

    @Override
    public void release() {
        super.release();

        if (geometry != null) {
            geometry.release();
        }
    }
}
