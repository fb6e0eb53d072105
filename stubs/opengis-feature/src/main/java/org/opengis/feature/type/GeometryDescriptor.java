package org.opengis.feature.type;

/**
 * Stand-in for GeoTools' GeometryDescriptor (gt-opengis, not served here): the geometry attribute
 * of a feature type, as SimpleFeatureType.getGeometryDescriptor() hands it out.
 */
public interface GeometryDescriptor {

    /** Name of the geometry attribute. */
    String getLocalName();
}
