/*
 * Keeps a workspace's dataset metadata tables in step with its datasets. It creates the class,
 * geometry, spatial-reference and field metadata tables, writes rows for each dataset type on
 * save, and updates or deletes those rows later. On read it rebuilds dataset objects from the same
 * rows. Reads go through queryDatasets, which runs one joined select with a caller-built where
 * clause and turns each row into an object through buildDataset; linkChildDatasets then attaches
 * child rows to their parent feature, group or mosaic datasets, and selectBestMatch picks one
 * result when a name lookup matches several. Mosaic datasets keep their raster description as XML
 * in the reserved column, written by buildMosaicXml and read back by parseRasterInfo.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.basic.util.XmlUtil;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDataset;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IGroupDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableMaterializedView;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.adf.gis.raster.info.RasterInfo;
import com.garralin.adf.gis.raster.info.RasterStatisticInfo;
import com.garralin.adf.gis.raster.info.RasterStorageInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Workspace的帮助类，维护元数据表
 **/
class MetadataCatalog {
	/**
	 * Created from the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger log = LoggerFactory.getLogger(getClass());

	/**
	 * Every call in this class uses this workspace. It supplies the JDBC connection, the
	 * metaSchema substituted into metaQuerySql, the search schemas used to rank name matches, and
	 * the helper that closes statements and result sets.
	 */
	private PgWorkspace workspace;
	/**
	 * Joins the class metadata table to the geometry, spatial-reference and field metadata tables
	 * by class name. Left joins keep datasets that have no row in a joined table; the extra
	 * columns then come back as SQL null, which buildDataset reads as 0 through getInt and
	 * getDouble. The field join compares class names case-insensitively and keeps only the field
	 * row whose field_type is 4098, exposed as geometry_name. queryDatasets replaces {schema_name}
	 * and appends a where clause.
	 */
	private static final String metaQuerySql = "select meta.*,minx,miny,minz,maxx,maxy,maxz,geometry_type,coordinate_type,srid,wkt,resolution,tolerance,"
					+ "gw_field_metadata.field_name as geometry_name "
					+ "from {schema_name}.gw_class_metadata meta left join " +
					"{schema_name}.gw_geom_metadata on meta.class_name=gw_geom_metadata.class_name "
			+ "left join {schema_name}.gw_spatial_ref_metadata on meta.class_name=gw_spatial_ref_metadata.class_name "
			+ "left join {schema_name}.gw_field_metadata on lower(meta.class_name)=lower(gw_field_metadata.class_name) and field_type = 4098 ";
	static final Pattern namePattern = Pattern.compile("^[a-z_\\u4e00-\\u9fa5][a-z0-9_\\u4e00-\\u9fa5]*$");

	/**
	 * Only stores the workspace. No table is read or created until createMetaTables or another
	 * method runs.
	 */
	protected MetadataCatalog(PgWorkspace workspace) {
		this.workspace = workspace;
	}


	/**
	 * Returns true only when all four metadata tables could be ensured in metaSchema. It first
	 * requires the USAGE privilege on that schema and returns false without creating anything if
	 * the privilege is missing. Any exception also yields false: SQL states 25006 and 42501 are
	 * logged as warnings, worded as read-only and no write privilege, and every other failure is
	 * logged as an error with its stack trace.
	 */
	public boolean createMetaTables(String metaSchema) {
		// Names the user, JDBC URL and schema, so every log line below shows which connection and
		// schema failed.
		String workspaceDesc = workspace.getUserName() + "@" + workspace.getJdbcUrl() + ":" + metaSchema;
		try {
			//判断USAGE权限 metaSchema
			if (!workspace.hasSchemaPrivilege(metaSchema, "USAGE")) {
				log.info(workspaceDesc + "\n没有USAGE权限");
				return false;
			}
			PgClassMetadata.ensureMetadataTable(workspace, metaSchema);
			PgWorkspaceMetaGeom.createMetaTable(workspace, metaSchema);
			SpatialRefMetadata.ensureTable(workspace, metaSchema);
			PgWorkspaceMetaField.createMetaTable(workspace, metaSchema);
		} catch (Exception ex) {
			if (ex instanceof SQLException) {
				if (((SQLException) ex).getSQLState().equals("25006")) {
					log.warn(workspaceDesc + "\n只读权限:" + ex.getMessage());
					return false;
				}
				if (((SQLException) ex).getSQLState().equals("42501")) {
					log.warn(workspaceDesc + "\n没有写权限:" + ex.getMessage());
					return false;
				}
			}
			log.error(workspaceDesc + "\n创建元数据表失败", ex);
			return false;
		}
		return true;
	}


	/**
	 * Writes the metadata rows for one dataset according to its type. Every type gets a class
	 * metadata row, and feature classes, tables, views and mosaics add the rows their type needs.
	 * The key in every table is the dataset's SQL name from QualifiedName. A parent dataset name,
	 * when present, is first qualified with the dataset's own schema.
	 */
	public void saveDataset(IGeoDataset geoDataset) {
		IGeoDataset geoDatasetContent = geoDataset;

		QualifiedName geoDatasetQualifiedName = new QualifiedName(geoDatasetContent);

		//图层名字
		String datasetName = geoDatasetQualifiedName.getSqlName();
		//1.业务名
		String aliasName = geoDatasetContent.getAliasName();
		//2.数据库表名，默认等于class_name字段,可能带schem
		String tableName = geoDataset.getFullName();
		// tableName is kept only when the object name fails namePattern. For example, "roads"
		// stores null, while "Roads" keeps the full name, so buildDataset can later rebuild the
		// exact identifier from table_name instead of class_name.
		if(namePattern.matcher(geoDatasetQualifiedName.objectName).matches()){
			tableName = null;
		}
		//3.父数据集名 可能为null
		String parentDatasetName = null;
		if (geoDatasetContent.getParentDatasetName() != null && !geoDatasetContent.getParentDatasetName().isEmpty()) {
			// Example: a dataset in schema s1 whose parent name is "fds" builds the QualifiedName
			// from "s1.fds" before taking its SQL name.
			QualifiedName parentDatasetQualifiedName = new QualifiedName(geoDatasetQualifiedName.schemaName + "." + geoDatasetContent.getParentDatasetName(), true);
			parentDatasetName = parentDatasetQualifiedName.getSqlName();
		}

		// Arrow cases do not fall through, so each type runs only its own block; a type with no
		// case here writes nothing at all.
		switch (geoDatasetContent.getType()) {
			case FeatureDataset -> {
				IFeatureDataset featureDataset = (IFeatureDataset) geoDatasetContent;
				{
					//插入gw_class_metadata
					PgClassMetadata meta = new PgClassMetadata();
					meta.setClassName(datasetName);
					meta.setAliasName(aliasName);
					meta.setDatasetType(geoDatasetContent.getType());
					meta.insert(workspace);
				}
				{
					//插入gw_spatial_ref_metadata
					SpatialRefMetadata.register(workspace, datasetName, featureDataset.getSpatialReferenceSystem());
				}
			}
			case GroupDataset -> {
				IGroupDataset groupDataset = (IGroupDataset) geoDatasetContent;
				//插入gw_class_metadata
				{
					//插入gw_class_metadata
					PgClassMetadata meta = new PgClassMetadata();
					meta.setClassName(datasetName);
					meta.setAliasName(aliasName);
					meta.setDatasetType(geoDatasetContent.getType());
					meta.insert(workspace);
				}
			}
			case FeatureClass -> {
				IFeatureClass featureClass = (IFeatureClass) geoDatasetContent;
				{
					//插入gw_class_metadata
					PgClassMetadata meta = new PgClassMetadata();
					meta.setClassName(datasetName);
					meta.setTableName(tableName);
					meta.setAliasName(featureClass.getAliasName());
					meta.setDatasetType(featureClass.getType());
					meta.setFeatureType(featureClass.getFeatureType());
					meta.setDatasetName(parentDatasetName);
					meta.setOidName(featureClass.getOidFieldName());
					meta.setSubtypeName(featureClass.getSubTypeFieldName());
					meta.insert(workspace);
				}
				{
					//插入gw_geom_metadata
					PgWorkspaceMetaGeom gidMeta = new PgWorkspaceMetaGeom();
					gidMeta.setClass_name(datasetName);
					gidMeta.setGeometry_type(featureClass.getGeometryType());
					gidMeta.setCoordinate_type(featureClass.getCoordinateType());
					gidMeta.insert(workspace);
				}
				{
					//插入gw_spatial_ref_metadata
					SpatialRefMetadata.register(workspace, datasetName, featureClass.getSpatialReferenceSystem());
				}
				{
					//插入gw_field_metadata
					for (IField field : featureClass.getFields()) {
						// Names are compared case-insensitively, so a field "SHAPE" is flagged as
						// the shape field when getShapeFieldName returns "shape".
						boolean isShapeField = field.getName().equalsIgnoreCase(featureClass.getShapeFieldName());
						addField(geoDatasetContent, field, isShapeField);
					}
				}
			}
			case Table -> {
				ITable table = (ITable) geoDatasetContent;
				//插入gw_class_metadata
				{
					//插入gw_class_metadata
					PgClassMetadata meta = new PgClassMetadata();
					meta.setClassName(datasetName);
					meta.setTableName(tableName);
					meta.setAliasName(table.getAliasName());
					meta.setDatasetType(table.getType());
					meta.setDatasetName(parentDatasetName);
					meta.setOidName(table.getOidFieldName());
					meta.insert(workspace);
				}
				{
					//插入gw_field_metadata
					for (IField field : table.getFields()) {
						addField(geoDatasetContent, field, false);
					}
				}
			}
			case TableView -> {
				ITableView tableView = (ITableView) geoDatasetContent;
				//元数据所保存的类型,默认视图
				int classType = PgClassMetadata.toClassType(GeoDatasetType.TableView);
				if (geoDatasetContent instanceof ITableMaterializedView) {
					//如果是物化视图
					classType = 9;
				}
				{
					//插入gw_class_metadata
					PgClassMetadata meta = new PgClassMetadata();
					meta.setClassName(datasetName);
					meta.setTableName(tableName);
					meta.setAliasName(tableView.getAliasName());
					meta.setDatasetType(tableView.getType());
					meta.setFeatureType(tableView.getFeatureType());
					meta.setDatasetName(parentDatasetName);
					meta.setReserved(tableView.getDefinitionSql());
					meta.insert(workspace, classType);
				}
			}
			case MosaicDataset -> {
				IMosaicDataset mosaicDataset = (IMosaicDataset) geoDatasetContent;
				// Built before the class row is inserted. buildMosaicXml returns null when it
				// fails, and then the reserved column is written with that null.
				String mosaicMetaStr = buildMosaicXml(mosaicDataset);
				{
					{
						//插入gw_class_metadata
						PgClassMetadata meta = new PgClassMetadata();
						meta.setClassName(datasetName);
						meta.setAliasName(geoDatasetContent.getAliasName());
						meta.setDatasetType(geoDatasetContent.getType());
						meta.setReserved(mosaicMetaStr);
						meta.insert(workspace);
					}
					{
						//插入gw_spatial_ref_metadata
						SpatialRefMetadata.register(workspace, datasetName, mosaicDataset.getSpatialReferenceSystem());
					}
					//插入子表
					for (IGeoDataset subset : mosaicDataset.getSubsets()) {
						// Each subset is saved recursively and is handled by the case for its own
						// type. Its stored parent dataset name decides whether linkChildDatasets
						// later attaches it under this mosaic.
						this.saveDataset(subset);
					}
				}
			}
		}
	}


	/**
	 * Changes only the alias in the class metadata row; the SQL name that keys every metadata
	 * table stays the same. The result is whatever updateAliasName reports.
	 */
	public boolean renameDataset(IGeoDataset geoDataset, String newAliasName) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		return PgClassMetadata.updateAliasName(workspace, geoDatasetName, newAliasName);
	}

	/**
	 * Writes the envelope into the geometry metadata row. buildDataset later reads it back through
	 * the minx to maxz columns of metaQuerySql.
	 */
	public boolean setExtent(IGeoDataset geoDataset, IEnvelope extent) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		return PgWorkspaceMetaGeom.updateExtent(workspace, geoDatasetName, extent);
	}

	/**
	 * Reads the stored envelope by the dataset's SQL name, the same key setExtent writes.
	 */
	protected IEnvelope getExtent(IGeoDataset geoDataset) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		return PgWorkspaceMetaGeom.queryExtent(workspace, geoDatasetName);
	}

	/**
	 * Inserts one field row keyed by the dataset's SQL name. saveDataset calls this for every
	 * field of a table or feature class.
	 */
	public void addField(IGeoDataset geoDataset, IField fld, boolean isShapeField) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		PgWorkspaceMetaField.insertField(workspace, geoDatasetName, fld, isShapeField);
	}

	/**
	 * Rewrites the stored row for the field under the dataset's SQL name, passing on the
	 * shape-field flag.
	 */
	public void updateField(IGeoDataset geoDataset, IField newFld, boolean isShapeField) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		PgWorkspaceMetaField.updateField(workspace, geoDatasetName, newFld, isShapeField);
	}

	/**
	 * The field row is located by the field's own name under the dataset's SQL name.
	 */
	public void setFieldAlias(IGeoDataset geoDataset, IField fld, String aliasName) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		PgWorkspaceMetaField.updateAliasName(workspace, geoDatasetName, fld.getName(), aliasName);
	}

	public boolean hasField(IGeoDataset geoDataset, String fldname) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		return PgWorkspaceMetaField.deleteField(workspace, geoDatasetName, fldname);
	}

	/**
	 * Removes the dataset's rows from the class, geometry, spatial-reference and field metadata
	 * tables. The key is the SQL name derived from the dataset object, the same one saveDataset
	 * wrote.
	 */
	public void deleteDataset(IGeoDataset geoDataset) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		PgClassMetadata.deleteByName(workspace, geoDatasetName);
		PgWorkspaceMetaGeom.delete(workspace, geoDatasetName);
		SpatialRefMetadata.delete(workspace, geoDatasetName);
		PgWorkspaceMetaField.deleteClassFields(workspace, geoDatasetName);
	}

	/**
	 * Runs the same four deletions as deleteDataset. The key here is the given string after
	 * stripPublicSchema, not a name derived from a dataset object.
	 */
	public void deleteDatasetByName(String geoDatasetName) {
		geoDatasetName = QualifiedName.stripPublicSchema(geoDatasetName);
		PgClassMetadata.deleteByName(workspace, geoDatasetName);
		PgWorkspaceMetaGeom.delete(workspace, geoDatasetName);
		SpatialRefMetadata.delete(workspace, geoDatasetName);
		PgWorkspaceMetaField.deleteClassFields(workspace, geoDatasetName);
	}

	/**
	 * The reserved column also holds a view's definition SQL and a mosaic's raster XML, so this
	 * call replaces those for such datasets.
	 */
	public boolean setDatasetInfo(IGeoDataset geoDataset, String info) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		return PgClassMetadata.updateReserved(workspace, geoDatasetName, info);
	}

	/**
	 * Returns the raw reserved value: the definition SQL for views and the raster XML for mosaics.
	 */
	public String getDatasetInfo(IGeoDataset geoDataset) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		return PgClassMetadata.queryReserved(workspace, geoDatasetName);
	}

	/**
	 * Checks the class metadata table by the name after stripPublicSchema.
	 */
	public boolean hasDataset(String geoDatasetName) {
		geoDatasetName = QualifiedName.stripPublicSchema(geoDatasetName);
		return PgClassMetadata.classExists(workspace, geoDatasetName);
	}

	/**
	 * A name containing a dot matches class_name or dataset_name exactly, ignoring case. A bare
	 * name also matches any schema-qualified name ending in ".name"; for example "roads" binds
	 * "roads", "roads", "%.roads" and "%.roads". Matching dataset_name also brings in the children
	 * of the requested dataset, so linkChildDatasets can attach them to it.
	 */
	public IGeoDataset findDataset(String geoDatasetName) {
		String geoDatasetNameWithoutSchema = QualifiedName.stripPublicSchema(geoDatasetName);
		List<IGeoDataset> res;
		// The dot test uses the name as given, not the stripped one, so a qualified input keeps
		// the exact-match branch.
		if (geoDatasetName.contains(".")) {
			res = queryDatasets(String.format("where lower(meta.%s)=? or lower(meta.%s)=?",
					"class_name",
					"dataset_name"
					),
					geoDatasetNameWithoutSchema.toLowerCase(),
					geoDatasetNameWithoutSchema.toLowerCase()
					);
		} else {
			res = queryDatasets(String.format("where lower(meta.%s)=? or lower(meta.%s)=? or lower(meta.%s) like ? or lower(meta.%s) like ?",
					"class_name",
					"dataset_name",
					"class_name",
					"dataset_name"
					),
					geoDatasetNameWithoutSchema.toLowerCase(),
					geoDatasetNameWithoutSchema.toLowerCase(),
					"%." + geoDatasetNameWithoutSchema.toLowerCase(),
					"%." + geoDatasetNameWithoutSchema.toLowerCase()
					);
		}
		// A single row is returned as it is, without linking. With several rows, linking folds
		// every row that has a parent name into its parent, so only top-level datasets reach
		// selectBestMatch.
		if (res.size() == 1) {
			return res.get(0);
		}
		List<IGeoDataset> checkedRes = linkChildDatasets(res);
		if (checkedRes != null && checkedRes.size() > 0) {
			return selectBestMatch(checkedRes, geoDatasetName);
		}
		// Reached when no row matched, or when every row was a child dataset and was folded away.
		return null;
	}

	/**
	 * Works like findDataset, but restricts the search by class_type. Table lookups also accept
	 * feature classes, views and materialized views (class type 9), and TableView lookups also
	 * accept materialized views. Each case either returns a best match or leaves the switch to
	 * return null. Only the group, feature and mosaic dataset cases link child rows before
	 * choosing.
	 */
	public IGeoDataset findDatasetByType(GeoDatasetType geoDatasetType, String geoDatasetName) {
		String datasetNameWithoutSchema = QualifiedName.stripPublicSchema(geoDatasetName);
		int classType = PgClassMetadata.toClassType(geoDatasetType);

		switch (geoDatasetType) {
			case TableView -> {
				List<IGeoDataset> res;
				if (geoDatasetName.contains(".")) {
					res = queryDatasets(String.format("where %s in (%s,%s) and lower(meta.%s)=?",
							"class_type",
							classType,
							9,
							"class_name"),
							datasetNameWithoutSchema.toLowerCase());
				} else {
					res = queryDatasets(String.format("where %s in (%s,%s) and (lower(meta.%s)=? or lower(meta.%s) like ?)",
							"class_type",
							classType,
							9,
							"class_name",
							"class_name"),
							datasetNameWithoutSchema.toLowerCase(),
							"%." + datasetNameWithoutSchema.toLowerCase()
							);
				}

				if (res != null && res.size() > 0) {
					return selectBestMatch(res, geoDatasetName);
				}
			}
			case Table -> {
				List<IGeoDataset> res;
				if (geoDatasetName.contains(".")) {
					res = queryDatasets(String.format("where %s in (%s,%s,%s,%s) and lower(meta.%s)=?",
							"class_type",
							classType,
							PgClassMetadata.toClassType(GeoDatasetType.FeatureClass),
							PgClassMetadata.toClassType(GeoDatasetType.TableView),
							9,
							"class_name"),
							datasetNameWithoutSchema.toLowerCase());
				} else {
					res = queryDatasets(String.format("where %s in (%s,%s,%s,%s) and (lower(meta.%s)=? or lower(meta.%s) like ?)",
							"class_type",
							classType,
							PgClassMetadata.toClassType(GeoDatasetType.FeatureClass),
							PgClassMetadata.toClassType(GeoDatasetType.TableView),
							9,
							"class_name",
							"class_name"),
							datasetNameWithoutSchema.toLowerCase(), "%." + datasetNameWithoutSchema.toLowerCase());
				}

				if (res != null && res.size() > 0) {
					return selectBestMatch(res, geoDatasetName);
				}
			}
			case FeatureClass -> {
				List<IGeoDataset> res;
				if (geoDatasetName.contains(".")) {
					res = queryDatasets(String.format("where %s=%s and lower(meta.%s)=?",
							"class_type",
							classType,
							"class_name"),
							datasetNameWithoutSchema.toLowerCase());
				} else {
					res = queryDatasets(String.format("where %s=%s and (lower(meta.%s)=? or lower(meta.%s) like ?)",
							"class_type",
							classType,
							"class_name",
							"class_name"),
							datasetNameWithoutSchema.toLowerCase(),
							"%." + datasetNameWithoutSchema.toLowerCase()
							);
				}
				if (res != null && res.size() > 0) {
					return selectBestMatch(res, geoDatasetName);
				}
			}
			case GroupDataset -> {
				List<IGeoDataset> res;
				if (geoDatasetName.contains(".")) {
					// By SQL precedence this reads as (class_type and class_name) or dataset_name.
					// Child rows of the named dataset therefore match regardless of their class
					// type and are then folded in by linkChildDatasets.
					res = queryDatasets(String.format("where %s=%s and lower(meta.%s)=? or lower(meta.%s)=?",
							"class_type",
							classType,
							"class_name",
							"dataset_name"
							),
							datasetNameWithoutSchema.toLowerCase(), datasetNameWithoutSchema.toLowerCase());
				} else {
					res = queryDatasets(String.format("where (%s=%s and (lower(meta.%s)=? or lower(meta.%s) like ?)) or lower(meta.%s)=? or lower(meta.%s) like ?",
							"class_type",
							classType,
							"class_name",
							"class_name",
							"dataset_name",
							"dataset_name"
							),
							datasetNameWithoutSchema.toLowerCase(),
							"%." + datasetNameWithoutSchema.toLowerCase(),
							datasetNameWithoutSchema.toLowerCase(),
							"%." + datasetNameWithoutSchema.toLowerCase()
							);
				}
				List<IGeoDataset> checkedRes = linkChildDatasets(res);
				if (checkedRes != null && checkedRes.size() > 0) {
					return selectBestMatch(checkedRes, geoDatasetName);
				}
			}
			case FeatureDataset -> {
				List<IGeoDataset> res;
				if (geoDatasetName.contains(".")) {
					// The dataset_name alternative selects the children of the named feature
					// dataset so that linking can attach them as subsets.
					res = queryDatasets(String.format("where (%s=%s and lower(meta.%s)=?) or lower(meta.%s)=?",
							"class_type",
							classType,
							"class_name",
							"dataset_name"
							),
							datasetNameWithoutSchema.toLowerCase(), datasetNameWithoutSchema.toLowerCase());
				} else {
					res = queryDatasets(String.format("where (%s=%s and (lower(meta.%s)=? or lower(meta.%s) like ?)) or lower(meta.%s)=? or lower(meta.%s) like ?",
							"class_type",
							classType,
							"class_name",
							"class_name",
							"dataset_name",
							"dataset_name"
							),
							datasetNameWithoutSchema.toLowerCase(),
							"%." + datasetNameWithoutSchema.toLowerCase(),
							datasetNameWithoutSchema.toLowerCase(),
							"%." + datasetNameWithoutSchema.toLowerCase()
							);
				}
				List<IGeoDataset> checkedRes = linkChildDatasets(res);
				if (checkedRes != null && checkedRes.size() > 0) {
					return selectBestMatch(checkedRes, geoDatasetName);
				}
			}

			case MosaicDataset -> {
				List<IGeoDataset> res;
				if (geoDatasetName.contains(".")) {
					res = queryDatasets(String.format("where %s=%s and lower(meta.%s)=? or lower(meta.%s)=?",
							"class_type",
							classType,
							"class_name",
							"dataset_name"
							),
							datasetNameWithoutSchema.toLowerCase(), datasetNameWithoutSchema.toLowerCase());
				} else {
					res = queryDatasets(String.format("where (%s=%s and (lower(meta.%s) like ? or lower(meta.%s) like ?)) or lower(meta.%s)=? or lower(meta.%s) like ?",
							"class_type",
							classType,
							"class_name",
							"class_name",
							"dataset_name",
							"dataset_name"
							),
							datasetNameWithoutSchema.toLowerCase(),
							"%." + datasetNameWithoutSchema.toLowerCase(),
							datasetNameWithoutSchema.toLowerCase(),
							"%." + datasetNameWithoutSchema.toLowerCase()
							);
				}
				List<IGeoDataset> checkedRes = linkChildDatasets(res);
				if (checkedRes != null && checkedRes.size() > 0) {
					return selectBestMatch(checkedRes, geoDatasetName);
				}
			}
		}
		return null;
	}

	/**
	 * Sorts the list in place and returns its first element. Rank 1 goes to a full name equal to
	 * searchSchema + "." + name, compared exactly or ignoring case, or equal to the name exactly.
	 * Rank 2 goes to a full name equal ignoring case, 3 to an exact short name, 4 to a short name
	 * equal ignoring case, and 5 to anything else. Example: looking up "roads" with search schema
	 * s1, "s1.roads" ranks 1 and a dataset named "Roads" ranks 4. List.sort is stable, so ties
	 * keep the earlier order.
	 */
	private IGeoDataset selectBestMatch(List<IGeoDataset> checkedRes, String geoDatasetName) {
		if (checkedRes == null) {
			return null;
		}
		// The list must be modifiable; every caller passes an ArrayList built in this class.
		checkedRes.sort(Comparator.comparingInt(d -> {
			int rank = 0;
			for (String searchSchema : workspace.searchSchemas) {
				String tryName = searchSchema + "." + geoDatasetName;
				if (d.getFullName().equals(tryName)) {
					return rank + 1;
				}
			}
			for (String searchSchema : workspace.searchSchemas) {
				String tryName = searchSchema + "." + geoDatasetName;
				if (d.getFullName().equalsIgnoreCase(tryName)) {
					return rank + 1;
				}
			}
			if (d.getFullName().equals(geoDatasetName)) {
				return rank + 1;
			}
			if (d.getFullName().equalsIgnoreCase(geoDatasetName)) {
				return rank + 2;
			}
			if (d.getName().equals(geoDatasetName)) {
				return rank + 3;
			}
			if (d.getName().equalsIgnoreCase(geoDatasetName)) {
				return rank + 4;
			}
			return 5;
		}));
		return checkedRes.get(0);
	}

	/**
	 * Reads every metadata row and returns only top-level datasets, each with its children
	 * attached.
	 */
	public List<IGeoDataset> listAllDatasets() {
		return linkChildDatasets(queryDatasets(""));
	}

	/**
	 * An empty varargs call, such as listDatasets(), returns an empty list, while a null array
	 * returns everything. Otherwise the top-level datasets are filtered by type, so child datasets
	 * are reachable only through their parent's subsets.
	 */
	public List<IGeoDataset> listDatasets(GeoDatasetType... searchTypes) {
		if (searchTypes != null && searchTypes.length == 0) {
			return new ArrayList<>();
		}
		List<IGeoDataset> res = listAllDatasets();
		if (searchTypes == null) {
			return res;
		} else {
			return res.stream().filter(d -> {
						return Arrays.asList(searchTypes).contains(d.getType());
					})
					.collect(Collectors.toList());
		}
	}

	/**
	 * A null or empty schema falls back to listDatasets. For public, the query keeps rows whose
	 * class_name has no dot, or whose dataset_name is non-empty and has no dot. For any other
	 * schema, class_name must start with the schema and a dot; for example "s1" binds "s1.%%",
	 * which matches "s1.roads".
	 */
	public List<IGeoDataset> listDatasetsInSchema(String schemaName, GeoDatasetType... searchTypes) {
		if (searchTypes != null && searchTypes.length == 0) {
			return new ArrayList<>();
		}

		if (schemaName == null || schemaName.length() == 0) {
			return listDatasets(searchTypes);
		}
		String sqlWhere;
		List<Object> params = new ArrayList<>();

		if (schemaName.equals("public")) {
			//public schema包含 class_name不带schema的 或者dataset_name不带schema的
			sqlWhere = String.format("where meta.%s not like '%%.%%'", "class_name");
			sqlWhere += String.format(" or (meta.%s <> '' and meta.%s is not null and meta.%s not like '%%.%%')",
					"dataset_name",
					"dataset_name",
					"dataset_name"
					);
		} else {
			sqlWhere = String.format("where meta.%s like ?", "class_name", schemaName);
			params.add(schemaName + ".%%");
		}
		// Linking sees only the rows returned for this schema, so a child whose parent was not
		// returned is dropped.
		List<IGeoDataset> res = queryDatasets(sqlWhere, params.toArray());
		List<IGeoDataset> checkedRes = linkChildDatasets(res);
		if (searchTypes == null) {
			return checkedRes;
		} else {
			return checkedRes.stream().filter(d -> {
						return Arrays.asList(searchTypes).contains(d.getType());
					})
					.collect(Collectors.toList());
		}
	}

	/**
	 * 查询数据集基本信息
	 *
	 * @return 子数据集和字段为空
	 */
	private List<IGeoDataset> queryDatasets(String whereString, Object... args) {
		// Builds the SQL by substituting metaSchema for {schema_name} and appending whereString.
		// Each arg is then bound in order to the ? markers, with a null bound through setNull with
		// type 0, the java.sql.Types.NULL code. Any exception is logged, and the rows gathered so
		// far are returned, so callers get an empty or partial list instead of an exception.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<IGeoDataset> res = new ArrayList<>();
		try {
			String sql = metaQuerySql.replace("{schema_name}", workspace.metaSchema) + " " + whereString;
			stmt = workspace.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					if (args[i] == null) {
						stmt.setNull(i + 1, 0);
					} else {
						stmt.setObject(i + 1, args[i]);
					}
				}
			}

			rs = stmt.executeQuery();
			// meta.* yields a table_name column only when the class metadata table has one.
			// table_name is read only when the column exists, because getString throws for an
			// unknown column.
			boolean isGwFld = false;
			//判断结果集是否包含table_name列
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				if (meta.getColumnName(i).equals("table_name")) {
					isGwFld = true;
					break;
				}
			}

			while (rs.next()) {
				IGeoDataset item = buildDataset(rs, isGwFld);
				// buildDataset returns null for a row it cannot turn into a dataset, so that row
				// is skipped instead of adding a null entry.
				if(item!=null){
					res.add(item);
				}
			}

			//排序
			res.sort((IGeoDataset d1, IGeoDataset d2) -> {
				if (d1.getType().ordinal() == d2.getType().ordinal()) {
					return d1.getFullName().compareToIgnoreCase(d2.getFullName());
				}
				return Integer.compare(d1.getType().ordinal(), d2.getType().ordinal());
			});
		} catch (Exception ex) {
			log.error("读取元数据表异常", ex);
		} finally {
			// Runs after both success and failure, so the result set and statement are always
			// released.
			workspace.closeObject(rs);
			workspace.closeObject(stmt);
		}
		return res;
	}

	/**
	 * Splits the input into top-level datasets and children, then hands each child list to the
	 * feature, group or mosaic dataset whose SQL name matches. A child is keyed by
	 * stripPublicSchema of its own schema plus "." plus its parent name; for example a child in s1
	 * with parent "fds" is keyed from "s1.fds". Children never appear in the result, including
	 * children whose parent is not in the input. Linking goes only one level deep.
	 */
	private List<IGeoDataset> linkChildDatasets(List<IGeoDataset> datasets) {
		List<IGeoDataset> res = new ArrayList<>();
		//需要关联
		Map<String, List<IGeoDataset>> childDatasetMap = new HashMap<>();
		datasets.forEach(d -> {
			if (d.getParentDatasetName() != null && d.getParentDatasetName().length() > 0) {
				List<IGeoDataset> childDs = null;
				QualifiedName childDsName = new QualifiedName(d);
				String sqlName = QualifiedName.stripPublicSchema(childDsName.schemaName + "." + d.getParentDatasetName());
				if (!childDatasetMap.containsKey(sqlName)) {
					childDatasetMap.put(sqlName, new ArrayList<>());
				}
				childDatasetMap.get(sqlName).add(d);
			} else {
				res.add(d);
			}
		});

		for (IGeoDataset d : res) {
			String sqlName = QualifiedName.getSqlNameOf(d);
			if (d.getType() == GeoDatasetType.FeatureDataset) {
				if (childDatasetMap.containsKey(sqlName)) {
					// The casts rely on buildDataset creating these concrete classes for each
					// type.
					PostgisFeatureDataset fds = (PostgisFeatureDataset) d;
					fds.setSubsets(Collections.unmodifiableList(childDatasetMap.get(sqlName)));
				}
			} else if (d.getType() == GeoDatasetType.GroupDataset) {
				if (childDatasetMap.containsKey(sqlName)) {
					PostgisGroupDataset gds = (PostgisGroupDataset) d;
					gds.setSubsets(Collections.unmodifiableList(childDatasetMap.get(sqlName)));
				}
			}
			else if(d.getType()==GeoDatasetType.MosaicDataset){
				MosaicDatasetImpl md = (MosaicDatasetImpl)d;
				if (childDatasetMap.containsKey(sqlName)) {
					md.setSubsets(Collections.unmodifiableList(childDatasetMap.get(sqlName)));
					// Example: mosaic "img" takes its catalog and boundary classes from the
					// subsets named GWMD_img_CAT and GWMD_img_BND, ignoring case. Each stays null
					// when no such subset exists. The _ART table listed in the XML is not looked
					// up here.
					md.catalogClass = (IFeatureClass)md.getSubsets().stream().filter(it-> it.getName().equalsIgnoreCase("GWMD_"+d.getName()+"_CAT")).findFirst().orElse(null);
					md.boundaryClass = (IFeatureClass)md.getSubsets().stream().filter(it-> it.getName().equalsIgnoreCase("GWMD_"+d.getName()+"_BND")).findFirst().orElse(null);
				}
			}
		}
		return res;
	}

	/**
	 * Builds one dataset object from the current row without moving the cursor. It logs and
	 * returns null on any exception. A null type from fromClassType makes the switch throw, and
	 * that exception ends the same way.
	 */
	private IGeoDataset buildDataset(ResultSet resClass, boolean isAdditionalClass) {
		try {
			String className = resClass.getString("class_name");
			String tableName = null;
			if (isAdditionalClass) {
				tableName = resClass.getString("table_name");
			}
			QualifiedName geoDatasetQualifiedName;
			// The name comes from table_name when saveDataset stored one, which it does for names
			// failing namePattern; otherwise it comes from class_name.
			if (tableName == null || tableName.isEmpty()) {
				geoDatasetQualifiedName = new QualifiedName(className, true);
			} else {
				geoDatasetQualifiedName = new QualifiedName(tableName, false);
			}

			String name = geoDatasetQualifiedName.name;
			String fullName = geoDatasetQualifiedName.fullName;
			String aliasName = resClass.getString("alias_name");

			if (aliasName == null || aliasName.length() == 0) {
				aliasName = name;
			}

			String parentDatasetName = resClass.getString("dataset_name");
			if (parentDatasetName != null && parentDatasetName.isEmpty() == false) {
				// Only the parent's bare name is kept. linkChildDatasets re-qualifies it with the
				// child's own schema when grouping.
				parentDatasetName = new QualifiedName(parentDatasetName, false).name;
			}

			int classType = resClass.getInt("class_type");

			String subTypeFld = resClass.getString("subtype_name");
			String reserved = resClass.getString("reserved");
			int featureType = resClass.getInt("feature_type");
			String oidname = resClass.getString("oid_name");
			String shapeName = resClass.getString("geometry_name");
			int srid = resClass.getInt("srid");
			String wkt = resClass.getString("wkt");
			double resolution = resClass.getDouble("resolution");
			double tolerance = resClass.getDouble("tolerance");
			int geometryType = resClass.getInt("geometry_type");
			int coordinateType = resClass.getInt("coordinate_type");

			// These columns come from the left-joined geometry table. They read as 0 for datasets
			// without a geometry row, which gives a 0 to 0 envelope.
			double xmin = resClass.getDouble("minx");
			double xmax = resClass.getDouble("maxx");
			double ymin = resClass.getDouble("miny");
			double ymax = resClass.getDouble("maxy");
			double zmin = resClass.getDouble("minz");
			double zmax = resClass.getDouble("maxz");

			IEnvelope extent = GeometryFunc.createEnvelope(xmin, ymin, xmax, ymax);
			extent.setZMin(zmin);
			extent.setZMax(zmax);

			GeoDatasetType type = PgClassMetadata.fromClassType(classType);

			GeoDataset geoDataset = null;

			switch (type) {
				case FeatureDataset -> {
					PostgisFeatureDataset fds = new PostgisFeatureDataset(workspace, name, aliasName);
					fds.setFullName(fullName);
					fds.srid = srid;
					fds.spatialReferenceWkt = wkt;
					geoDataset = fds;
				}
				case GroupDataset -> {
					PostgisGroupDataset gds = new PostgisGroupDataset(workspace, name, aliasName);
					gds.setFullName(fullName);
					geoDataset = gds;
				}
				case FeatureClass -> {
					FeatureType newFeatureType = FeatureType.getByValue(featureType);
					PostgisFeatureClass fc = new PostgisFeatureClass(workspace, name, aliasName, newFeatureType);
					fc.setFullName(fullName);
					fc.setExtent(extent);
					fc.srid = srid;
					fc.spatialReferenceWkt = wkt;
					fc.setOidFieldName(oidname);
					fc.setShapeFieldName(shapeName);
					fc.setTolerance(tolerance);
					fc.setParentDatasetName(parentDatasetName);
					fc.setGeometryType(GeometryType.getByValue(geometryType));
					fc.setSubtypeFieldName(subTypeFld);
					fc.setCoordinateType(CoordinateType.getByValue(coordinateType));
					geoDataset = fc;
				}
				case Table -> {
					PgTable fc = new PgTable(workspace, name, aliasName);
					fc.setFullName(fullName);
					fc.setOidFieldName(oidname);
					fc.setParentDatasetName(parentDatasetName);
					geoDataset = fc;
				}
				case TableView -> {
					// Class type 9 is the value saveDataset writes for materialized views.
					if (9 == classType) {
						PgMaterializedView fc = new PgMaterializedView(workspace, name, aliasName);
						fc.setFullName(fullName);
						fc.setDefinitionSql(reserved);
						fc.setFeatureType(FeatureType.getByValue(featureType));
						geoDataset = fc;
					} else {
						PgTableView fc = new PgTableView(workspace, name, aliasName);
						fc.setFullName(fullName);
						fc.setDefinitionSql(reserved);
						fc.setFeatureType(FeatureType.getByValue(featureType));
						geoDataset = fc;
					}
				}

				case MosaicDataset -> {
					MosaicDatasetImpl md = new MosaicDatasetImpl(workspace, name, aliasName);
					md.setFullName(fullName);
					md.srid = srid;
					md.wkt = wkt;
					// parseRasterInfo returns null on failure, in which case no extent is set from
					// it.
					RasterInfo datainfo = parseRasterInfo(reserved);
					md.setRasterInfo(datainfo);
					if(datainfo!=null) {
						md.setExtent(datainfo.getExtent());
					}
					geoDataset = md;
				}
			}

			return geoDataset;
		} catch (Exception ex) {
			log.error("解析元数据表异常", ex);
		}
		return null;
	}

	protected List<IField> listFields(IGeoDataset geoDataset) {
		String geoDatasetName = QualifiedName.getSqlNameOf(geoDataset);
		return PgWorkspaceMetaField.queryFields(workspace, geoDatasetName);
	}

	/**
	 * Serializes the mosaic's raster description into a MosaicDatainfo XML document.
	 * parseRasterInfo reads back Srid, CellSize, BandCount, PixelType, NoDataValue and the four
	 * extent edges by element name. Any exception is logged and yields null; for example, null
	 * raster info or a null extent throws inside the try.
	 */
	private String buildMosaicXml(IMosaicDataset ds) {
		try {
			String name = ds.getName(); //影像数据库名称
			ISpatialReferenceSystem sr = ds.getSpatialReferenceSystem();
			RasterInfo rasterInfo = ds.getRasterInfo();
			// A band count of null is written as 0.
			int bandCount = rasterInfo.getBandCount() == null ? 0 : rasterInfo.getBandCount();
			PixelDataType pixelType = rasterInfo.getPixelDataType(); //数据类型
			// An invalid value array that is null or empty is written as NaN, which
			// parseRasterInfo reads back as having no invalid value.
			double invalidValue = rasterInfo.getInvalidValue() == null || rasterInfo.getInvalidValue().length == 0
					? Double.NaN : rasterInfo.getInvalidValue()[0];

			Document xmldoc = XmlUtil.createDocument();
			Element rootEle = xmldoc.createElement("MosaicDatainfo");
			xmldoc.appendChild(rootEle);

			//影像数据集名称
			XmlUtil.appendElement(rootEle, "Name", name);
			//镶嵌时目录路径（字符型）
			XmlUtil.appendElement(rootEle, "CatalogPath", "");
			//版本号（长整型）
			XmlUtil.appendElement(rootEle, "Version", "1");
			//数据范围
			Element extentEl = XmlUtil.appendElement(rootEle, "Extent", null);
			IEnvelope extent = rasterInfo.getExtent();
			XmlUtil.appendElement(extentEl, "Bottom", String.valueOf(extent.getYMin()));
			XmlUtil.appendElement(extentEl, "Left", String.valueOf(extent.getXMin()));
			XmlUtil.appendElement(extentEl, "Top", String.valueOf(extent.getYMax()));
			XmlUtil.appendElement(extentEl, "Right", String.valueOf(extent.getXMax()));
			//空间参考编号（长整型），无空间参考时为0
			XmlUtil.appendElement(rootEle, "Srid", sr == null ? "0" : String.valueOf(sr.getSrid()));
			//分辨率（双精度）
			XmlUtil.appendElement(rootEle, "CellSize", rasterInfo.getXResolution().toString());
			//波段数（长整型）
			XmlUtil.appendElement(rootEle, "BandCount", String.valueOf(bandCount));
			//影像数据类型
			XmlUtil.appendElement(rootEle, "PixelType", String.valueOf(pixelType.getValue()));
			//无效值（双精度）
			XmlUtil.appendElement(rootEle, "NoDataValue", String.valueOf(invalidValue));
			//排序字段（字符型）
			XmlUtil.appendElement(rootEle, "OrderField", "");
			//建立金字塔标识（字符型）
			XmlUtil.appendElement(rootEle, "EnableOverViews", "1");

			//目录表名称
			XmlUtil.appendElement(rootEle, "CatalogTable", "GWMD_" + name + "_CAT");

			//子图层名称字符串集
			Element childTablesEle = XmlUtil.appendElement(rootEle, "ChildrenNames", null);
			// These names follow the GWMD_<name>_ pattern. linkChildDatasets relies on the CAT and
			// BND names to find the catalog and boundary classes.
			XmlUtil.appendElement(childTablesEle, "TableName", "GWMD_" + name + "_CAT");
			XmlUtil.appendElement(childTablesEle, "TableName", "GWMD_" + name + "_BND");
			XmlUtil.appendElement(childTablesEle, "TableName", "GWMD_" + name + "_ART");

			// 辅助表对应的数据源字符集
			XmlUtil.appendElement(rootEle, "AuxiliaryTables", "");
			// 定义金字塔转换元素
			Element overviewEle = XmlUtil.appendElement(rootEle, "DefineOverview", null);
			XmlUtil.appendElement(overviewEle, "OverViewPath", "");
			XmlUtil.appendElement(overviewEle, "ResamplingMethod", "3");
			XmlUtil.appendElement(overviewEle, "CompressMethod", "0");
			XmlUtil.appendElement(overviewEle, "CompressQuality", "0");
			XmlUtil.appendElement(overviewEle, "StoreInDB", "0");

			//统计信息留空
			XmlUtil.appendElement(rootEle, "StaticsticInfo", "");

			return XmlUtil.toXmlString(xmldoc);
		} catch (Exception ex) {
			log.error("生成镶嵌数据集xml失败", ex);
		}
		return null;
	}


	/**
	 * Finds each value with a "//" path, so an element is picked up anywhere in the document, and
	 * the first match wins. Returns null and logs on any failure, for example unreadable XML.
	 */
	private RasterInfo parseRasterInfo(String metaInfo) {
		try {
			Document d = XmlUtil.readDocumentFromStr(metaInfo);
			Integer srid = XmlUtil.findfirstNodeIntValue(d,"//Srid");
			Double cellsize = XmlUtil.findfirstNodeDoubleValue(d, "//CellSize");
			Integer bandcount = XmlUtil.findfirstNodeIntValue(d, "//BandCount");
			Integer pixelType = XmlUtil.findfirstNodeIntValue(d, "//PixelType");
			Double invalidValue = XmlUtil.findfirstNodeDoubleValue(d, "//NoDataValue");

			Double xmin = XmlUtil.findfirstNodeDoubleValue(d, "//Left");
			Double ymin = XmlUtil.findfirstNodeDoubleValue(d, "//Bottom");
			Double xmax = XmlUtil.findfirstNodeDoubleValue(d, "//Right");
			Double ymax = XmlUtil.findfirstNodeDoubleValue(d, "//Top");

			NodeList bandNodes = XmlUtil.findNodeList(d, "//StaticsticInfo/Band");
			List<RasterStatisticInfo> statisticInfoList = new ArrayList<>();
			for(int i=0;i<bandNodes.getLength();i++){
				Element bandNode = (Element)bandNodes.item(i);
				RasterStatisticInfo statisticInfo = new RasterStatisticInfo();
				statisticInfo.setMinValue(XmlUtil.findfirstNodeDoubleValue(bandNode,"MinValue"));
				statisticInfo.setMaxValue(XmlUtil.findfirstNodeDoubleValue(bandNode,"MaxValue"));
				statisticInfo.setMeanValue(XmlUtil.findfirstNodeDoubleValue(bandNode,"Mean"));
				statisticInfo.setStdValue(XmlUtil.findfirstNodeDoubleValue(bandNode,"Deviation"));
				statisticInfoList.add(statisticInfo);
			}

			// StorageInfo is optional. buildMosaicXml writes none, so XML produced there leaves
			// the storage info null.
			Node storageInfoNode = XmlUtil.findfirstNode(d,"//StorageInfo");
			RasterStorageInfo storageInfo = null;
			if(storageInfoNode != null){
				storageInfo = new RasterStorageInfo();
				storageInfo.setType(XmlUtil.findfirstNodeStringValue(storageInfoNode,"Type"));
				storageInfo.setUrl(XmlUtil.findfirstNodeStringValue(storageInfoNode,"Url"));
				storageInfo.setUserName(XmlUtil.findfirstNodeStringValue(storageInfoNode,"UserName"));
				storageInfo.setPassword(XmlUtil.findfirstNodeStringValue(storageInfoNode,"Password"));
			}

			RasterInfo datainfo = new RasterInfo();
			datainfo.setBandCount(bandcount);
			datainfo.setPixelDataType(PixelDataType.getByValue(pixelType));
			datainfo.setXResolution(cellsize);
			datainfo.setYResolution(cellsize);
			datainfo.setStorageInfo(storageInfo);
			// NaN marks "no invalid value", matching what buildMosaicXml writes. Otherwise the
			// value is copied per band: BandCount 3 with NoDataValue 0.0 gives {0.0, 0.0, 0.0},
			// and BandCount 0 gives a single-element array.
			datainfo.setHasInvalidValue(!Double.isNaN(invalidValue));
			if(!Double.isNaN(invalidValue)){
				if(bandcount>0) {
					datainfo.setInvalidValue(new Double[bandcount]);
				}
				else {
					datainfo.setInvalidValue(new Double[1]);
				}
				Arrays.fill(datainfo.getInvalidValue(), invalidValue);
			}
			datainfo.setExtent(GeometryFunc.createEnvelope(xmin,ymin,xmax,ymax));
			datainfo.setStatisticInfos(statisticInfoList.toArray(new RasterStatisticInfo[0]));

			// The spatial reference is built only for a positive Srid, so the 0 written for a
			// missing reference leaves it unset.
			if(srid != null && srid>0){
				datainfo.setSpatialReferenceSystem(SpatialReferenceSystemFunc.createSpatialReference(srid));
			}
			return  datainfo;
		} catch (Exception ex) {
			log.error("读取镶嵌数据集信息失败", ex);
		}
		return null;
	}
}
