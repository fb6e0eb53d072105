/*
 * Declares a record that also carries a geometry and the feature class it belongs to.
 */
package com.garralin.adf.gis.geodb.cursor;

import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureClass;

/**
 * 要素：带几何的记录
 */
public interface IFeature extends IRow {

    IFeatureClass getFeatureClass();

    IGeometry getGeometry();

    void setGeometry(IGeometry geometry);
}
