/*
 * Describes one Oracle feature class, a table with a geometry column, and adds spatial metadata on
 * top of OracleTable's field loading and queries. Geometry type, spatial reference, shape field
 * and similar values start at defaults and are set through protected setters. searchFeature opens
 * an OracleCursor, getFeature fetches one row by OID and splits the shape column into geometry,
 * and getExtent reads the layer bounds from sde.LAYERS on first use. Schema and write operations
 * throw UnsupportedOperationException, and the delete methods pass through to OracleTable.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.Feature;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OracleFeatureClass extends OracleTable implements IFeatureClass {
	private Logger log = LoggerFactory.getLogger(getClass());
	
    // 要素集类型
    protected FeatureType featureType = FeatureType.Unknown;

    // 几何类型
    protected GeometryType geometryType = GeometryType.Unknown;
    // 坐标类型
    protected CoordinateType coordinateType = CoordinateType.XY;
    // 范围
    protected IEnvelope extent = null;
    // 空间参考系统
    protected ISpatialReferenceSystem spatialReferenceSystem=null;
    // 图形字段名
    protected String shapeFieldName = null;

    // 子类型字段名
    protected String subTypeFieldName = null;

    // 容差值
    protected Double tolerance;

    // 坐标系
    protected Integer srid = null;

    // 图形列类型，默认都为SDO_GEOMETRY
    protected String sdoGeometryColumn = "SDO_GEOMETRY";
    
    protected OracleFeatureClass(IFeatureWorkspace workspace,String name,String aliasName,FeatureType featureType) {
    	super(workspace,name,aliasName);
    	// Replaces the Table type that the OracleTable constructor set.
    	this.type=GeoDatasetType.FeatureClass;
    	this.featureType=featureType;
    }

    @Override
    public FeatureType getFeatureType() {
        return featureType;
    }

    protected void setFeatureType(FeatureType featureType) {
        this.featureType = featureType;
    }

    @Override
    public GeometryType getGeometryType() {
        return geometryType;
    }

    protected void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
    }

    protected void setParentDatasetName(String featureDatasetName) {
        this.parentDatasetName = featureDatasetName;
    }

    @Override
    public Double getTolerance() {
        return tolerance;
    }

    protected void setTolerance(Double tolerance) {
        this.tolerance = tolerance;
    }

    @Override
    public CoordinateType getCoordinateType() {
        return coordinateType;
    }

    protected void setCoordinateType(CoordinateType coordinateType) {
        this.coordinateType = coordinateType;
    }

    @Override
    public ISpatialReferenceSystem getSpatialReferenceSystem() {
        return spatialReferenceSystem;
    }

    protected void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSystem) {
        this.spatialReferenceSystem = spatialReferenceSystem;
    }

    @Override
    public String getShapeFieldName() {
        return shapeFieldName;
    }

    @Override
    public boolean changeShapeField(String newShapeFieldName) {
        return false;
    }

    @Override
    public String getSubTypeFieldName() {
        return subTypeFieldName;
    }

    protected void setSubTypeFieldName(String subtypeFieldName) {
        this.subTypeFieldName = subtypeFieldName;
    }

    protected void setShapeFieldName(String shapeFieldName) {
        this.shapeFieldName = shapeFieldName;
    }

	@Override
	public IEnvelope getExtent() {
		// The extent is loaded lazily and cached only when all four bounds are present. A missing
		// row, a null bound or a query error leaves it null, so the lookup runs again on the next
		// call.
		if(extent==null) {
			try {
				// The layer key is OWNER.TABLE_NAME in upper case, so user "gis" and table "roads"
				// are looked up as "GIS.ROADS". The cast requires an OracleWorkspace.
				Map<String,Object> dbRet=workspace.queryOne("select minx,miny,maxx,maxy from sde.LAYERS where OWNER||'.'||TABLE_NAME=?", ((OracleWorkspace)workspace).getUserName().toUpperCase()+"."+getName().toUpperCase());
				if(dbRet!=null) {
					// Parsing through toString turns any numeric type the driver returns, such as
					// BigDecimal, into a Double.
					Double minx=dbRet.get("MINX")==null?null:Double.valueOf(dbRet.get("MINX").toString());
					Double miny=dbRet.get("MINY")==null?null:Double.valueOf(dbRet.get("MINY").toString());
					Double maxx=dbRet.get("MAXX")==null?null:Double.valueOf(dbRet.get("MAXX").toString());
					Double maxy=dbRet.get("MAXY")==null?null:Double.valueOf(dbRet.get("MAXY").toString());
					if(minx!=null&&miny!=null&&maxx!=null&&maxy!=null) {
						extent=GeometryFunc.createEnvelope(minx, miny, maxx, maxy);
					}
				}
			}catch(Exception e) {
				// Failures are only logged, so callers get a null extent rather than an exception.
				log.error(getFullName()+"查询范围失败",e);
			}
		}
        return extent;
	}

	protected void setExtent(IEnvelope extent) {
		this.extent=extent;
	}

	@Override
	public IEnvelope updateExtent() {
		throw new UnsupportedOperationException("不支持的操作");
	}

	@Override
	public boolean changeExtent(IEnvelope extent) {
		throw new UnsupportedOperationException("不支持的操作");
	}

	@Override
	public boolean createSpatialIndex() {
		throw new UnsupportedOperationException("不支持的操作");
	}

	@Override
	public boolean deleteSpatialIndex() {
		throw new UnsupportedOperationException("不支持的操作");
	}
	
	@Override
	public IFeatureCursor searchFeature(IQueryFilter filter) {
		return new OracleCursor((OracleWorkspace)workspace, this, filter);
	}

	@Override
	public IFeatureCursor insertFeature() {
		throw new UnsupportedOperationException("不支持的操作");
	}

	@Override
	public IFeatureCursor batchInsertFeature() {
		throw new UnsupportedOperationException("不支持的操作");
	}

	@Override
	public IFeatureCursor updateFeature(IQueryFilter filter) {
		throw new UnsupportedOperationException("不支持的操作");
	}

	@Override
	public boolean deleteFeature(Object oid) {
		// Delegates to OracleTable.deleteRow, which throws UnsupportedOperationException.
		return deleteRow(oid);
	}

	@Override
	public long deleteFeature(IQueryFilter filter) {
		return deleteRow(filter);
	}

	@Override
	public long featureCount(IQueryFilter filter) {
		// Runs the same count(*) query as OracleTable.count, with the filter's where clause.
		return count(filter);
	}

	@Override
	public IFeature getFeature(Object oid) {
		// Selects the workspace's unfiltered field list for this class and binds the OID as the
		// only parameter; queryOne returning null means no row matched.
		String sql=String.format("select %s from %s where %s=?", ((OracleWorkspace)workspace).buildSelectFields(this, null),getFullName(),getOidFieldName());
		Map<String, Object> dbRet=workspace.queryOne(sql, oid);
		if(dbRet==null) {
			return null;
		}
		String oidFieldName=getOidFieldName();
		IFeature feature=new Feature(this,oidFieldName,getShapeFieldName(),getFields());
		for(Map.Entry<String, Object> entry:dbRet.entrySet()) {
			// As in OracleCursor.nextFeature, the shape column is matched ignoring case and
			// decoded with toGeometry, while every other column becomes an attribute after
			// convertValue.
			if(entry.getKey().equalsIgnoreCase(getShapeFieldName())) {
				feature.setGeometry(((OracleWorkspace)workspace).toGeometry(entry.getValue()));
			}else {
				feature.setValue(entry.getKey(),((OracleWorkspace)workspace).convertValue(entry.getValue()));
			}
		}
		return feature;
	}
	
	@Override
	public IFeature createFeature() {
		// Builds an empty feature bound to this class and its loaded fields; nothing is written to
		// the database.
		return new Feature(this,oidFieldName,shapeFieldName,getFields());
	}
	
	@Override
	public IRow getRow(Object oid) {
		// Row lookups on a feature class return the full feature, so the geometry is kept.
		return getFeature(oid);
	}
}
