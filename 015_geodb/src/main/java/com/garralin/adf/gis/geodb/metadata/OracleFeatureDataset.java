/*
 * Represents an Oracle feature dataset, a named group of feature classes that share one spatial
 * reference. It holds the full name, spatial reference and child datasets given through the
 * constructor and protected setters. Everything else returns fixed values: no extent, zero count
 * and size, and not deletable. Changes and feature-class creation throw
 * UnsupportedOperationException.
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

class OracleFeatureDataset extends GeoDataset implements IFeatureDataset {

    protected String fullName;

	protected OracleWorkspace workspace;
    
	protected ISpatialReferenceSystem spatialReferenceSystem;

    protected OracleFeatureDataset(IFeatureWorkspace workspace,String name,String aliasName,ISpatialReferenceSystem spatialReferenceSystem) {
    	super(workspace,name,aliasName);
    	// The full name starts out equal to the plain name and changes only through setFullName.
    	this.fullName=name;
    	this.type=GeoDatasetType.FeatureDataset;
    	// The cast throws ClassCastException unless the workspace is an OracleWorkspace.
    	this.workspace=(OracleWorkspace)workspace;
    	this.spatialReferenceSystem=spatialReferenceSystem;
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
		return null;
	}

	protected void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSystem) {
		this.spatialReferenceSystem=spatialReferenceSystem;
	}

    /**
     * Stores the caller's list itself, so later changes to that list show through here.
     */
    protected void setSubsets(List<IGeoDataset> subsets) {
        this.subsets=subsets;
    }

	@Override
	public boolean canDelete() {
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

	/**
	 * Returns 0 without querying the database, as getDataSize does.
	 */
	@Override
	public Long getDataCount() {
		return 0L;
	}

	@Override
	public Long getDataSize() {
		return 0L;
	}

	@Override
	public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType eType, String shapeField,
			String subtypeName) {
		throw new UnsupportedOperationException("不支持的操作");
	}
}
