/*
 * Represents a PostGIS table with a geometry column as a feature class. It adds geometry metadata,
 * extent, spatial index and feature access on top of the row operations inherited from PgTable.
 * Geometry type, feature type, spatial reference and shape field name are resolved lazily on first
 * request and cached in fields, which the protected setters and changeShapeField can also fill.
 * The stored column name is looked up in the PostGIS geometry_columns view and cached apart from
 * the metadata shape name, so SQL uses the exact stored spelling. Searching, inserting and
 * updating are handed to cursor classes built on the shared workspace.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.cursor.Feature;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import lombok.SneakyThrows;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * 空间表
 */
class PostgisFeatureClass extends PgTable implements IFeatureClass {
    /**
     * 空间表类型
     */
    protected FeatureType featureType = null;
    /**
     * 空间数据集的几何类型。
     */
    protected GeometryType geometryType = null;
    /**
     * 空间数据集的范围
     */
    protected IEnvelope extent = null;
    /**
     * 空间参考系统。
     */
    protected ISpatialReferenceSystem spatialReferenceSystem = null;
    /**
     * 空间参考系
     */
    int srid = 0;
    /**
     * Well-known text of the spatial reference; when non-empty it takes precedence over srid in
     * getSpatialReferenceSystem, and srid is then only passed along with it.
     */
    String spatialReferenceWkt = null;
    /**
     * 要素的shape字段名称（元数据）
     */
    protected String shapeFieldName = null;
    /**
     * 要素的shape字段名称（数据库中）
     */
    private String realShapeFieldName = null;
    /**
     * 要素的子类型字段名称
     */
    protected String subtypeFieldName = null;
    /**
     * 要素的shape字段坐标维度名称
     */
    protected CoordinateType coordinateType = CoordinateType.XY;
    /**
     * 要素的shape字段精度
     */
    protected Double tolerance;

    /**
     * 构造函数
     *
     * @param workspace       工作空间
     * @param name            空间表名称
     * @param aliasName       空间表别名
     * @param featureType     要素集要素类型
     */
    protected PostgisFeatureClass(IFeatureWorkspace workspace, String name, String aliasName, FeatureType featureType) {
        super(workspace, name, aliasName);
        this.type = GeoDatasetType.FeatureClass;
        // A null featureType passed here is derived later from the geometry type by
        // getFeatureType.
        this.featureType = featureType;
    }

    @Override
    public FeatureType getFeatureType() {
        if (featureType == null) {
            // On the first call this may trigger the geometry type lookup and so a database query.
            featureType = FeatureType.getByGeometryType(getGeometryType());
        }
        return featureType;
    }

    @Override
    public GeometryType getGeometryType() {
        if (geometryType == null) {
            String gField = shapeFieldName;
            // With the metadata table in use, the stored name from geometry_columns replaces the
            // metadata name and is quoted; if the lookup finds none, shapeFieldName is passed
            // unquoted as it stands.
            if (this.pgWorkspace.getUseMetaTable()) {
                String _realField = queryGeometryColumnName();
                if (_realField != null) {
                    gField = quoteIdentifier(_realField);
                }
            }
            else
            {
                // Without the metadata table, the metadata name is itself treated as the column
                // name and quoted.
                gField = quoteIdentifier(gField);
            }
            // The result is cached only when non-null, so a null answer repeats the query on the
            // next call.
            geometryType = pgWorkspace.queryGeometryType(sqlName.schemaName, sqlName.objectName, gField);
        }
        return geometryType;
    }

    protected void setGeometryType(GeometryType geometryType) {
        this.geometryType = geometryType;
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
        if (spatialReferenceSystem == null) {
            // With empty WKT and an srid of zero or less the result stays null and is evaluated
            // again on each call.
            if(spatialReferenceWkt != null && spatialReferenceWkt.length()>0){
                spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReferenceByWkt(spatialReferenceWkt, srid);
            }
            else if(srid > 0){
                spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(srid);
            }
        }
        return spatialReferenceSystem;
    }

    protected void setSpatialReferenceSystem(ISpatialReferenceSystem spatialReferenceSys) {
        spatialReferenceSystem = spatialReferenceSys;
    }

    @Override
    public String getShapeFieldName() {
        if (shapeFieldName == null){
            // Without a configured name, the first geometry column that geometry_columns returns
            // for the table becomes the shape field.
            shapeFieldName = queryGeometryColumnName();
        }
        return shapeFieldName;
    }

    protected void setShapeFieldName(String shapeFieldName) {
        this.shapeFieldName = shapeFieldName;
    }

    protected void setRealShapeFieldName(String realShapeFieldName) {
        this.realShapeFieldName = realShapeFieldName;
    }

    /**
     * Wraps the identifier in double quotes and doubles any embedded quote, so a"b becomes "a""b";
     * quoted names keep their case in PostgreSQL.
     */
    private static String quoteIdentifier(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @SneakyThrows
    private String queryGeometryColumnName() {
        // Only a found name is cached; while the lookup yields null it runs again on every call.
        if (realShapeFieldName == null)
        {
            String sql = "select f_geometry_column from geometry_columns where f_table_schema=? and f_table_name=?";
            // With a metadata name known, the match ignores case, so metadata name Shape finds a
            // stored column shape; otherwise the first registered geometry column is taken.
            if (shapeFieldName != null)
                sql += " and lower(f_geometry_column)=?";
            PreparedStatement statement = null;
            ResultSet rs = null;
            try {
                statement = pgWorkspace.getConnection().prepareStatement(sql);
                statement.setString(1, sqlName.schemaName);
                statement.setString(2, sqlName.objectName);
                if (shapeFieldName != null)
                    statement.setString(3, shapeFieldName.toLowerCase());
                rs = statement.executeQuery();
                // Only the first row is read even if several geometry columns match.
                Object result = rs.next() ? rs.getObject(1) : null;
                realShapeFieldName = result == null ? null : result.toString();
            } finally {
                // Result set and statement are closed even when the query fails; @SneakyThrows
                // lets the SQLException escape unchecked.
                pgWorkspace.closeObject(rs);
                pgWorkspace.closeObject(statement);
            }
        }
        return realShapeFieldName;
    }

    @Override
    public boolean changeShapeField(String newShapeFieldName) {
        // A null or empty name, or one equal to the current name ignoring case, returns false and
        // changes nothing.
        if (newShapeFieldName == null || newShapeFieldName.length() == 0)
            return false;
        if (!newShapeFieldName.equalsIgnoreCase(getShapeFieldName())){
            IField field = getFields().findField(newShapeFieldName);
            if (field == null)
                throw new IllegalArgumentException(newShapeFieldName + " \u5b57\u6bb5\u4e0d\u5b58\u5728");
            if (field.getFieldType() != FieldType.Shape)
                throw new IllegalArgumentException(newShapeFieldName + " \u4e0d\u662f\u51e0\u4f55\u5b57\u6bb5");

            // Metadata keyed by the new geometry column is loaded as a separate dataset object,
            // and its geometry type, coordinate type, feature type and spatial reference are
            // copied here; a non-feature-class result returns false with nothing changed.
            DatasetMetaSync sync = new DatasetMetaSync(this.pgWorkspace);
            IGeoDataset dataset = sync.getDatasetByShapeField(this.sqlName.schemaName, this.sqlName.objectName, newShapeFieldName);
            if (!(dataset instanceof PostgisFeatureClass))
                return false;
            PostgisFeatureClass geoDataset = (PostgisFeatureClass)dataset;
            this.shapeFieldName = field.getName();
            // Clearing the cached stored name makes the next queryGeometryColumnName look up the
            // new column.
            this.realShapeFieldName = null;
            this.geometryType = geoDataset.getGeometryType();
            this.coordinateType = geoDataset.getCoordinateType();
            this.featureType = geoDataset.getFeatureType();
            this.spatialReferenceSystem = geoDataset.getSpatialReferenceSystem();
            return true;
        }
        return false;
    }

    @Override
    public String getSubTypeFieldName() {
        return subtypeFieldName;
    }

    protected void setSubtypeFieldName(String subtypeFieldName) {
        this.subtypeFieldName = subtypeFieldName;
    }

    @Override
    public IEnvelope getExtent() {
        return extent;
    }

    protected void setExtent(IEnvelope extent) {
        this.extent = extent;
    }

    @Override
    public IEnvelope updateExtent() {
        // The stored column name is used quoted when geometry_columns knows it, else the metadata
        // name unquoted.
        String shapeName = queryGeometryColumnName();
        if (shapeName != null)
            shapeName = quoteIdentifier(shapeName);
        else
            shapeName = shapeFieldName;

        // st_3dextent aggregates all rows into one BOX3D and yields null for an empty table, in
        // which case null is returned and nothing is stored.
        String sql = String.format("select st_3dextent(%s) from %s", shapeName, sqlName.getQuotedName());
        Object result = pgWorkspace.queryScalar(sql);
        if (result == null) return null;
        // strip the "BOX3D(" prefix and the closing parenthesis
        String bounds = result.toString().substring(6, result.toString().length() - 1);
        // Example: BOX3D(1 2 0,5 8 0) leaves "1 2 0,5 8 0", so arr[0] is "1 2 0" and arr[1] is "5
        // 8 0", giving x from 1 to 5 and y from 2 to 8.
        String[] arr = bounds.split(",");
        String[] arrMin = arr[0].split(" "), arrMax = arr[1].split(" ");
        IEnvelope ext = GeometryFunc.createEnvelope(Double.parseDouble(arrMin[0]),Double.parseDouble(arrMin[1]),
                Double.parseDouble(arrMax[0]),Double.parseDouble(arrMax[1]));
        // Z bounds are read only when the coordinate type's value is above 2; otherwise the z
        // parts of the box are ignored.
        if (coordinateType.getValue() > 2)
        {
            ext.setZMin(Double.parseDouble(arrMin[2]));
            ext.setZMax(Double.parseDouble(arrMax[2]));
        }
        // When the metadata table accepts the extent, the value read back from it is returned;
        // otherwise the computed envelope is returned without being cached.
        if (changeExtent(ext))
        {
            ext = pgWorkspace.metaTable.getExtent(this);
        }
        return ext;
    }

    @Override
    public boolean changeExtent(IEnvelope extent) {
        // The cached extent changes only after the metadata table reports a successful write.
        if (pgWorkspace.metaTable.setExtent(this, extent))
        {
            this.extent = extent;
            return true;
        }
        return false;
    }

    @Override
    public boolean createSpatialIndex() {
        String shapeName = queryGeometryColumnName();
        if (shapeName != null)
            shapeName = quoteIdentifier(shapeName);
        else
            shapeName = shapeFieldName;

        // The index name comes from the dataset name, so a class named Roads gives sidx_roads;
        // deleteSpatialIndex builds the same name to find it.
        String indexName = "sidx_" + this.name.toLowerCase();
        String sql = String.format("CREATE INDEX %s ON %s USING GIST (%s)", quoteIdentifier(indexName), sqlName.getQuotedName(), shapeName);
        pgWorkspace.excuteSql(sql);

        // Returns true whatever excuteSql reports.
        return true;
    }

    @Override
    public boolean deleteSpatialIndex() {
        String indexName = "sidx_" + this.name.toLowerCase();
        // Dropping only when the relation exists makes the call a no-op for a missing index, and
        // it returns true in both cases.
        if (pgWorkspace.relationExists(sqlName.schemaName, indexName))
        {
            String sql = "drop index " + quoteIdentifier(sqlName.schemaName) + "." + quoteIdentifier(indexName);
            pgWorkspace.excuteSql(sql);
        }
        return true;
    }

    @Override
    public IFeatureCursor searchFeature(IQueryFilter filter) {
        return new ResultCursor(pgWorkspace, this, filter);
    }

    @Override
    public IFeatureCursor insertFeature() {
        return new JdbcInsertCursor(pgWorkspace, this);
    }

    @Override
    public IFeatureCursor batchInsertFeature() {
        // The workspace's batch insert cursor is cast to IFeatureCursor.
        return (IFeatureCursor) pgWorkspace.createInsertCursor(this);
    }

    @Override
    public IFeatureCursor updateFeature(IQueryFilter filter) {
        return new PgCursor(pgWorkspace, this, filter);
    }

    @Override
    public boolean deleteFeature(Object oid) {
        return deleteRow(oid);
    }

    @Override
    public long deleteFeature(IQueryFilter filter) {
        return deleteRow(filter);
    }

    @Override
    public long featureCount(IQueryFilter filter) {
        return count(filter);
    }

    @SneakyThrows
    @Override
    public IFeature getFeature(Object oid)  {
        // A null id is rejected before any query, while an id with no matching row returns null.
        if (oid == null)
            throw new IllegalArgumentException("id is null");

        IField keyField = this.getFields().findField(getOidFieldName());
        if (keyField == null)
            throw new IllegalArgumentException("key field is null");

        String fullFields = pgWorkspace.getSelectFields(this, null);

        String sql = String.format("select %s from %s where %s=?", fullFields, this.sqlName.getQuotedName(),
                quotedName(keyField));
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            statement = pgWorkspace.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);

            // The id passes through convertOid before being bound to the single parameter.
            statement.setObject(1, convertOid(oid));
            rs = statement.executeQuery();
            if (!rs.next()) return null;

            IFeature feature = new Feature(this, keyField.getName(), getShapeFieldName(), getFields());

            ResultSetMetaData rsMeta = rs.getMetaData();
            int columnCount = rsMeta.getColumnCount();

            // JDBC column indexes start from 1
            for (int i = 1; i <= columnCount; i++) {
                // Columns are matched to fields by name; a column without a field is skipped.
                IField field = feature.getFields().findField(rsMeta.getColumnName(i));
                if (field == null) continue;
                if (field.getFieldType() == FieldType.Shape)
                {
                    // Geometry columns are parsed from their text value. Only the one named like
                    // the shape field, ignoring case, becomes the feature geometry; others are
                    // stored as plain values. Calling getShapeFieldName when the feature was built
                    // has already filled shapeFieldName.
                    if (field.getName().equalsIgnoreCase(this.shapeFieldName))
                        feature.setGeometry(pgWorkspace.toGeometry(rs.getString(i)));
                    else
                        feature.setValue(field.getName(), pgWorkspace.toGeometry(rs.getString(i)));
                }
                else
                    feature.setValue(field.getName(), rs.getObject(i));
            }
            return feature;
        }
        catch (SQLException exception) {
            throw exception;
        } finally {
            pgWorkspace.closeObject(rs);
            pgWorkspace.closeObject(statement);
        }
    }

    @Override
    public IFeature createFeature() {
        // Builds an empty, unsaved feature bound to this class's key field, shape field and field
        // list.
        return new Feature(this, getOidFieldName(), getShapeFieldName(), getFields());
    }

    /**
     * 获取数据集字段结构。
     */
    @Override
    public IFields getFields() {
        // The superclass call runs first so that this.fields is loaded before it is returned; its
        // own return value is not used.
        super.getFields();
        return this.fields;
    }

    @Override
    public IRow getRow(Object oid) {
        // Row lookup goes through getFeature, so rows of this table come back as features with
        // their geometry set.
        return this.getFeature(oid);
    }
}
