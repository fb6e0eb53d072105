package org.opengis.feature.simple;

/**
 * Stand-in for GeoTools' SimpleFeature (gt-opengis, not served here): one feature, with the members
 * the datasource part calls.
 */
public interface SimpleFeature {

    /** Identifier of the feature. */
    String getID();

    /** Value of the attribute with this name, or null when there is none. */
    Object getAttribute(String name);
}
