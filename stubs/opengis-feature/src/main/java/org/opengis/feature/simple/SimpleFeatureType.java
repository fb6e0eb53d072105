package org.opengis.feature.simple;

import org.opengis.feature.type.GeometryDescriptor;

/**
 * Stand-in for GeoTools' SimpleFeatureType (gt-opengis, not served here): the schema of a feature
 * class, with the members the datasource part calls.
 */
public interface SimpleFeatureType {

    /** Name of the feature class. */
    String getTypeName();

    /** The default geometry attribute, or null when the type has none. */
    GeometryDescriptor getGeometryDescriptor();
}
