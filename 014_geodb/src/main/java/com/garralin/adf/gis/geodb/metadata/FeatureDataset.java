/*
 * Models a feature dataset bound to an OracleWorkspace. The constructor records the name as the
 * full name, tags the type as FeatureDataset and keeps the spatial reference. Protected setters
 * let same-package code replace the full name, spatial reference and child dataset list after
 * construction. Deletion, alias change and feature-class creation all throw
 * UnsupportedOperationException, and count, size and extent return fixed values.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDataset;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.List;

class FeatureDataset extends GeoDataset implements IFeatureDataset {
    protected String fullName;

    protected OracleWorkspace featureWorkspace;

    protected ISpatialReferenceSystem spatialReferenceSystem;

    protected FeatureDataset(IFeatureWorkspace workspace, String name, String aliasName, ISpatialReferenceSystem spatialReferenceSystem) {
        super(workspace, name, aliasName);
        // The full name starts equal to the short name, and only setFullName can make them differ.
        fullName = name;
        type = GeoDatasetType.FeatureDataset;
        // workspace must be an OracleWorkspace; otherwise the cast throws ClassCastException.
        featureWorkspace = (OracleWorkspace)workspace;
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    protected void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Override
    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSystem;
    }

    @Override
    public IEnvelope getExtent() {
        // No extent is computed, so every caller gets null and must handle it.
        return null;
    }

    protected void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSys) {
        this.spatialReferenceSystem = spatialReferenceSys;
    }

    protected void setSubsets(List<IGeoDataset> subsets) {
        // Only the reference is stored, so later changes to the caller's list show up in this
        // dataset's subsets.
        this.subsets = subsets;
    }

    @Override
    public boolean canDelete() {
        // Returning false matches delete(), which always throws.
        return false;
    }

    @Override
    public boolean delete() {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public boolean alterAliasName(String newAliasName) {
        throw new UnsupportedOperationException("不支持的操作");
    }

    @Override
    public Long getDataCount() {
        // Always 0, whatever the dataset holds; getDataSize does the same.
        return 0L;
    }

    @Override
    public Long getDataSize() {
        return 0L;
    }

    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType eType,
                                            String shapeField, String subtypeName) {
        throw new UnsupportedOperationException("不支持的操作");
    }
}
