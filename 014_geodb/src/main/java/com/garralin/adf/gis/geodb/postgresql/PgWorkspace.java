/*
 * Wraps a PostgreSQL database as a GIS workspace. It opens JDBC connections, lists databases and
 * schemas, and checks tables and columns through information_schema. It creates tables, feature
 * classes, views and mosaic datasets by generating CREATE TABLE or CREATE VIEW text. Names are
 * split into schema and table by DatasetNameObj, and fieldDefinition turns each IField into a
 * column clause. Each public create method runs its DDL and its catalog.a call between
 * beginTransaction and commitTransaction, and rolls back and rethrows on any exception.
 * selectFields, whereClause and toGeometry build SELECT pieces and decode geometry column values.
 */
package com.garralin.adf.gis.geodb.postgresql;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.IPgWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.RDBMSWorkspace;
import com.garralin.adf.gis.geodb.metadata.j;
import com.garralin.adf.gis.geodb.metadata.k;
import com.garralin.adf.gis.geodb.metadata.m;
import com.garralin.adf.gis.geodb.metadata.n;
import com.garralin.adf.gis.geodb.metadata.o;
import com.garralin.adf.gis.geodb.metadata.p;
import com.garralin.adf.gis.geodb.metadata.t;
import com.garralin.adf.gis.geodb.metadata.u;
import com.garralin.adf.gis.geodb.metadata.v;
import com.garralin.adf.gis.geodb.metadata.w;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.ISpatialFilter;
import com.garralin.adf.gis.raster.info.PixelDataType;
import com.garralin.adf.gis.raster.info.RasterInfo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.postgis.PGgeometry;

/**
 * Uses the connection, transaction helpers, queryList, dataExist, excuteSql and closeObject
 * inherited from RDBMSWorkspace. Every open*, getDatasets and datasetExist call is answered by
 * delegating to the catalog field.
 */
public class PgWorkspace extends RDBMSWorkspace implements IPgWorkspace {

    /**
     * Splits a possibly schema-qualified name at its first dot. 'gis.roads' gives schema 'gis',
     * tableName 'roads' and fullName 'gis.roads'. 'roads' gives schema 'public' (the current
     * defaultSchema) and fullName 'public.roads'. No case change or identifier quoting is applied,
     * and 'a.b.c' gives schema 'a' and tableName 'b.c'.
     */
    public static class DatasetNameObj {
        public String tableName;
        public String schema;
        public String fullName;

        public DatasetNameObj(String name) {
            int index = name.indexOf(".");
            // The test is index > 0, not >= 0, so a leading dot is not treated as a separator:
            // '.roads' keeps the dot in tableName and takes defaultSchema.
            if (index > 0) {
                this.schema = name.substring(0, index);
                this.tableName = name.substring(index + 1);
            } else {
                // defaultSchema is read when the object is built, so changing it later affects
                // only names parsed afterwards.
                this.schema = defaultSchema;
                this.tableName = name;
            }
            this.fullName = this.schema + "." + this.tableName;
        }
    }

    /**
     * Static and mutable, so every PgWorkspace in the JVM shares this value, and DatasetNameObj
     * uses it too.
     */
    public static String defaultSchema = "public";
    /**
     * Stays false until open succeeds and the pg_extension query has run.
     */
    public boolean postgisInstalled = false;
    /**
     * Built during field initialisation with this workspace, before the constructor body calls
     * super.
     */
    public u catalog = new u(this);

    private Pattern namePattern = Pattern.compile("^[a-zA-Z_\\u4e00-\\u9fa5][a-zA-Z0-9_\\u4e00-\\u9fa5]*$");

    public PgWorkspace(String url, String user, String password, Map options){
        super(url, user, password, options);
    }

    @Override
    public Connection createConnection() {
        try {
            // Loads the driver class explicitly so DriverManager can find it; if the class is
            // missing, the error surfaces through the wrapping RuntimeException below.
            Class.forName("org.postgresql.Driver");
            String _url = "jdbc:postgresql://" + url;
            // The query string is added only for a non-empty options map, so an empty or null map
            // leaves no trailing '?'.
            if (options != null && options.size() > 0) {
                _url += "?" + getConnectOptionsStr();
            }
            return DriverManager.getConnection(_url, userName, password);
        } catch (Exception e) {
            // Any failure, whether from class loading or from the SQL connection, is rethrown
            // unchecked with the original kept as the cause.
            throw new RuntimeException("连接失败", e);
        }
    }

    @Override
    public String getConnectionString() {
        return String.format("postgresql://%s:%s@%s",
                userName, password, url);
    }

    @Override
    public String getName() {
        return "postgresql";
    }

    @Override
    public boolean open() {
        // The PostGIS check and catalog.w run only after the base class has opened successfully.
        // When it fails, neither runs and postgisInstalled keeps its previous value.
        if (super.open()) {
            // The check looks for the postgis row in pg_extension, so the result applies only to
            // the database this connection points at.
            this.postgisInstalled = dataExist("select extname from pg_catalog.pg_extension where extname='postgis'");
            catalog.w();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public List<String> getDatabaseNames() {
        // Lists only non-template databases that accept connections, sorted by name.
        String sql = "select datname from pg_database where datistemplate='f' and datallowconn='t' order by datname";
        return queryList(sql).stream().map(m -> m.get("datname").toString()).collect(Collectors.toList());
    }

    @Override
    public List<String> getSchemaNames() {
        // The LIKE 'pg%' test drops every schema whose name starts with 'pg' (system ones such as
        // pg_catalog and also any user schema named like 'pgdata'). The second LIKE has no
        // wildcard, so it acts as an equality test on information_schema.
        String sql = "select schema_name from information_schema.schemata  where schema_name not like 'pg%' and schema_name not like 'information_schema' order by schema_name";
        return queryList(sql).stream().map(m -> m.get("schema_name").toString()).collect(Collectors.toList());
    }

    @Override
    public void synchronize(String schema) {
        // A fresh w is created for each call and is not kept on the workspace.
        w s=new w(this);
        s.z(schema);
    }

    @Override
    public void synchronizeDataset(String dataset) {
        // The name is parsed like every other dataset name, so an unqualified name is looked up in
        // defaultSchema.
        DatasetNameObj name=new DatasetNameObj(dataset);
        w s=new w(this);
        s.e(name.schema,name.tableName);
    }

    @Override
    public void synchronize() {
        w s=new w(this);
        s.B();
    }

    @Override
    public List<IGeoDataset> getDatasets(String schema, GeoDatasetType... eTypes) {
        return this.catalog.a(schema,eTypes);
    }

    /**
     * Counts rows in information_schema.tables. The table part is lower-cased but the schema is
     * passed as written, so 'GIS.Roads' looks for table 'roads' in schema 'GIS'. Throws when no
     * connection is set rather than returning false.
     */
    public boolean tableExists(String tableName) {
        if (this.connection != null) {
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                DatasetNameObj name = new DatasetNameObj(tableName);
                String sql = "select count(*) from information_schema.tables where table_name=? and table_schema =?";
                pstmt = this.connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                pstmt.setString(1, name.tableName.toLowerCase());
                pstmt.setString(2, name.schema);
                rs = pstmt.executeQuery();
                boolean result = false;
                if (rs.next()) {
                    result = rs.getInt(1) > 0 ? true : false;
                }
                this.closeObject(rs);
                return result;
            } catch (SQLException e) {
                // The SQLException itself is thrown, not a wrapper, even though the method
                // declares no checked exceptions.
                throw rethrow(e);
            } finally {
                this.closeObject(pstmt);
                this.closeObject(rs);
            }
        } else {
            throw new RuntimeException("连接未打开！");
        }
    }

    /**
     * True when information_schema.columns has at least one row for the schema as given and for
     * the lower-cased table and column names.
     */
    public boolean columnExists(String tableName, String fieldName) {
        if (this.connection != null) {
            PreparedStatement pstmt = null;
            ResultSet rs = null;
            try {
                DatasetNameObj name = new DatasetNameObj(tableName);
                String sql = "SELECT * FROM information_schema.COLUMNS where table_schema=? and table_name=? and column_name=?";
                pstmt = this.connection.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                pstmt.setString(1, name.schema);
                pstmt.setString(2, name.tableName.toLowerCase());
                pstmt.setString(3, fieldName.toLowerCase());
                rs = pstmt.executeQuery();
                return rs.next();
            } catch (SQLException e) {
                throw rethrow(e);
            } finally {
                // Both statement and result set are closed in finally, after rs.next() has already
                // produced the return value.
                this.closeObject(pstmt);
                this.closeObject(rs);
            }
        } else {
            throw new RuntimeException("连接未打开！");
        }
    }

    @Override
    public List<IGeoDataset> getDatasets() {
        return this.catalog.x();
    }

    @Override
    public List<IGeoDataset> getDatasets(GeoDatasetType... eTypes) {
        return this.catalog.a(eTypes);
    }

    @Override
    public List<String> getDatasetNames(GeoDatasetType eType) {
        return null;
    }

    @Override
    public boolean datasetExist(GeoDatasetType type, String name) {
        return this.catalog.a(type, name);
    }

    @Override
    public ICursor excuteQuerySql(String sql) {
        return new n(this,sql);
    }

    @Override
    public IFeatureDataset openFeatureDataset(String name) {
        // The catalog result is cast without a check; an object of another type fails here with
        // ClassCastException.
        return (IFeatureDataset) this.catalog.b(GeoDatasetType.FeatureDataset, name);
    }

    /**
     * Synchronized on the workspace, so concurrent createFeatureDataset calls are serialised; the
     * other create methods carry no such lock.
     */
    @Override
    public synchronized IFeatureDataset createFeatureDataset(String name, ISpatialReferenceSystem spatialReferenceSystem) {
        try {
            this.beginTransaction();
            DatasetNameObj datasetName=new DatasetNameObj(name);
            // Both name arguments get the unqualified table part; the schema-qualified fullName is
            // passed only to g.
            k dataset = new k(this, datasetName.tableName, datasetName.tableName, spatialReferenceSystem);
            dataset.g(datasetName.fullName);
            // This method runs no DDL of its own, so the transaction spans only this catalog.a
            // call.
            this.catalog.a(dataset);
            this.commitTransaction();
            return dataset;
        } catch (Exception e) {
            // Rolls back, then rethrows the same exception object. Because the try body throws no
            // checked exceptions, Java's precise rethrow lets e escape without a throws clause.
            this.rollbackTransaction();
            throw e;
        }
    }

    @Override
    public IFeatureClass openFeatureClass(String name) {
        return (IFeatureClass) this.catalog.b(GeoDatasetType.FeatureClass, name);
    }

    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType eType, String shapeFieldName, String subtypeName) {
        return createFeatureClass(name, fields, eType, shapeFieldName, subtypeName, null);
    }

    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType eType, String shapeFieldName, String subtypeName, String featureDataset) {
        // A non-empty featureDataset replaces the schema of name with its own. For example,
        // featureDataset 'gis.fd1' and name 'other.roads' give 'gis.roads'; the dataset's table
        // part 'fd1' is not used.
        if(featureDataset!=null && featureDataset.length()>0){
            DatasetNameObj nameObj1=new DatasetNameObj(featureDataset);
            DatasetNameObj nameObj2=new DatasetNameObj(name);
            name=nameObj1.schema+"."+nameObj2.tableName;
        }

        // The existence and field checks run before beginTransaction, so failing them throws
        // without any rollback call.
        if (tableExists(name))
            throw new RuntimeException(name + "已存在");
        // Only the first OID-typed field becomes the SERIAL key. Any other OID-typed field reaches
        // fieldDefinition, which has no OID case and throws.
        IField oidField = Arrays.stream(fields.toArray()).filter(f -> f.getFieldType() == FieldType.OID).findFirst().orElse(null);
        if (oidField == null)
            throw new RuntimeException("不包含oid字段！");
        // The shape field is found by a case-insensitive name match, not by type. The cast throws
        // ClassCastException if the matching field is not a GeometryField.
        GeometryField shapeField = (GeometryField) Arrays.stream(fields.toArray()).filter(f -> f.getName().equalsIgnoreCase(shapeFieldName)).findFirst().orElse(null);
        if (shapeField == null)
            throw new RuntimeException("不包含几何字段！");
        try {
            this.beginTransaction();
            IFeatureClass featureClass = buildFeatureClass(name, fields, eType, oidField, shapeField, subtypeName, featureDataset);
            this.catalog.a(featureClass);
            this.commitTransaction();
            return featureClass;
        }catch (Exception e){
            this.rollbackTransaction();
            throw e;
        }
    }

    /**
     * Generates and runs CREATE TABLE for a feature class, then returns a j filled with the same
     * names, key, shape column, spatial reference and fields. It neither checks tableExists nor
     * opens a transaction; callers do both as needed.
     */
    protected IFeatureClass buildFeatureClass(String name, IFields fields, FeatureType eType, IField oidField, GeometryField shapeField, String subtypeName, String featureDataset) {
        String geoType = "GEOMETRY";
        // An Unknown feature type is inferred from the shape field. Point and MultiPoint give
        // Point; LineString, LinearRing and Polyline give Polyline; Polygon, MultiPolygon and
        // Envelope give Polygon. Any other geometry type leaves eType Unknown, because the switch
        // has no default.
        if (eType == FeatureType.Unknown) {
            switch (shapeField.getGeometryType()) {
                case Point:
                case MultiPoint:
                    eType = FeatureType.Point;
                    break;
                case LineString:
                case LinearRing:
                case Polyline:
                    eType = FeatureType.Polyline;
                    break;
                case Polygon:
                case MultiPolygon:
                case Envelope:
                    eType = FeatureType.Polygon;
                    break;
            }
        }
        // Only the coordinate suffix varies: ZM gives GEOMETRYZM, Z gives GEOMETRYZ, M gives
        // GEOMETRYM, and anything else gives plain GEOMETRY. The column is never restricted to the
        // specific geometry type.
        if (shapeField.getCoordinateType() == CoordinateType.ZM) {
            geoType += "ZM";
        } else if (shapeField.getCoordinateType() == CoordinateType.Z) {
            geoType += "Z";
        } else if (shapeField.getCoordinateType() == CoordinateType.M) {
            geoType += "M";
        }
        // srid stays 0 when the shape field has no spatial reference, producing
        // geometry(GEOMETRY,0).
        int srid = 0;
        if (shapeField.getSpatialReferenceSystem() != null) {
            srid = shapeField.getSpatialReferenceSystem().getSrid();
        }

        DatasetNameObj nameObj=new DatasetNameObj(name);
        String tableName=nameObj.tableName;
        String fullName=nameObj.fullName;
        // Only the table part is checked against namePattern and the 63-character limit.
        if (!this.isValidTableName(tableName))
            throw new IllegalArgumentException("名称只能包含大小写字母、数字、下划线、中文，且不以数字开头，长度小于" + 63);
        StringBuilder sql = new StringBuilder();
        // Worked example: name 'gis.roads', oid 'objectid', shape 'shape' with Z coordinates and
        // SRID 4326, plus an Int field 'code'. The result is 'CREATE TABLE gis.roads(\nobjectid
        // SERIAL PRIMARY KEY,\nshape geometry(GEOMETRYZ,4326),\ncode int4\n)'.
        sql.append("CREATE TABLE " + fullName + "(\n");
        sql.append(oidField.getName() + " SERIAL PRIMARY KEY,\n");
        sql.append(String.format("%s geometry(%s,%s),\n", shapeField.getName(), geoType, srid));
        for (IField field : fields) {
            // OID and shape were written above with their own column types, so they are skipped
            // here by case-insensitive name. That also means fieldDefinition never changes their
            // length or scale.
            if (field.getName().equalsIgnoreCase(oidField.getName()) || field.getName().equalsIgnoreCase(shapeField.getName()))
                continue;
            sql.append(fieldDefinition(field) + ",\n");
        }
        // Deletes the comma of the final ',\n', leaving the newline before ')'. The key and shape
        // lines guarantee the buffer ends with ',\n' here.
        sql.deleteCharAt(sql.length() - 2);
        sql.append(")");

        excuteSql(sql.toString());
        // The metadata object gets the same values the DDL used: the bare and full names, the key
        // and shape column names, and the spatial reference whose srid went into the column type.
        j featureClass = new j(this, tableName, tableName, eType);
        featureClass.g(fullName);
        // The extent starts as null; nothing here derives it from data.
        featureClass.a((IEnvelope) null);
        featureClass.a(shapeField.getSpatialReferenceSystem());
        featureClass.b(oidField.getName());
        featureClass.a(shapeField.getName());
        featureClass.setGeometryType(shapeField.getGeometryType());
        featureClass.a(v.b(shapeField.getSpatialReferenceSystem()));
        // featureDataset is null when this is reached through the five-argument
        // createFeatureClass.
        featureClass.e(featureDataset);
        featureClass.f(subtypeName);
        featureClass.a(fields);
        return featureClass;
    }

    @Override
    public ITable openTable(String name) {
        return (ITable) this.catalog.b(GeoDatasetType.Table, name);
    }

    /**
     * Unlike createFeatureClass, this skips tableExists and accepts fields without an OID field,
     * in which case no primary key column is generated.
     */
    @Override
    public ITable createTable(String name, IFields fields) {
        try {
            this.beginTransaction();
            IField oidField = Arrays.stream(fields.toArray()).filter(f -> f.getFieldType() == FieldType.OID).findFirst().orElse(null);
            ITable table = buildTable(name, fields, oidField,null);
            this.catalog.a(table);
            this.commitTransaction();
            return table;
        }catch (Exception e){
            this.rollbackTransaction();
            throw e;
        }
    }

    /**
     * Generates and runs CREATE TABLE, with a SERIAL primary key on oidField when there is one and
     * fieldDefinition for every other field. It returns an o carrying the names, key name, fields
     * and feature dataset name.
     */
    protected ITable buildTable(String name, IFields fields, IField oidField,String featureDataset) {
        DatasetNameObj nameObj=new DatasetNameObj(name);
        String tableName=nameObj.tableName;
        String fullName=nameObj.fullName;
        if (!this.isValidTableName(tableName))
            throw new IllegalArgumentException("名称只能包含大小写字母、数字、下划线、中文，且不以数字开头，长度小于" + 63);
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE " + fullName + "(\n");
        if (oidField != null) {
            sql.append(oidField.getName() + " SERIAL PRIMARY KEY,\n");
        }
        for (IField field : fields) {
            // The null check matters: without an OID field, every field goes through
            // fieldDefinition.
            if (oidField != null && field.getName().equalsIgnoreCase(oidField.getName())) {
                continue;
            }
            sql.append(fieldDefinition(field) + ",\n");
        }
        // Drops the comma from the last ',\n' before the parenthesis is closed.
        sql.deleteCharAt(sql.length() - 2);
        sql.append(")");
        excuteSql(sql.toString());
        o table = new o(this, tableName, tableName);
        table.g(fullName);
        // The key name is null when the table has no OID field.
        table.b(oidField == null ? null : oidField.getName());
        table.a(fields);
        table.e(featureDataset);
        return table;
    }

    @Override
    public ITableView openTableView(String name) {
        return (ITableView) this.catalog.b(GeoDatasetType.TableView, name);
    }

    /**
     * Name validation sits inside the try, so an invalid name also goes through the catch and its
     * rollbackTransaction call.
     */
    @Override
    public ITableView createTableView(String name, String sql) {
        try {
            DatasetNameObj nameObj=new DatasetNameObj(name);
            String tableName=nameObj.tableName;
            String fullName=nameObj.fullName;
            if (!this.isValidTableName(tableName))
                throw new IllegalArgumentException("名称只能包含大小写字母、数字、下划线、中文，且不以数字开头，长度小于" + 63);
            this.beginTransaction();
            // The caller's SELECT text is appended verbatim after AS and is also passed to h on
            // the view object.
            excuteSql("CREATE VIEW " + fullName + " AS " + sql);
            p table = new p(this, tableName, tableName);
            table.g(fullName);
            table.h(sql);
            this.catalog.a(table);
            this.commitTransaction();
            return table;
        }catch (Exception e){
            this.rollbackTransaction();
            throw e;
        }
    }

    @Override
    public IMosaicDataset openMosaicDataset(String name) {
        return (IMosaicDataset) this.catalog.b(GeoDatasetType.MosaicDataset, name);
    }

    /**
     * Builds three tables in the mosaic's schema and then one m that refers to them, all in one
     * transaction. For name 'gis.dem' the tables are gis.GWMD_dem_CAT and gis.GWMD_dem_BND
     * (feature classes) and gis.GWMD_dem_ART (a table). PostgreSQL folds these unquoted names to
     * lower case, so they are stored as gwmd_dem_cat and so on.
     */
    @Override
    public IMosaicDataset createMosaicDataset(String name, IFields fields,
                                              ISpatialReferenceSystem spatialReferenceSystem,
                                              int bandCount, PixelDataType pixelDataType) {
        try {
            DatasetNameObj nameObj=new DatasetNameObj(name);
            String tableName=nameObj.tableName;
            String fullName=nameObj.fullName;
            this.beginTransaction();

            // The same oidField and shapeField objects are shared by all three field lists.
            // Because they are always skipped in the column loops, fieldDefinition never alters
            // their length or scale.
            Field oidField = new Field("objectid", "objectid", FieldType.OID);
            // The shape is declared as Polygon, so buildFeatureClass turns the Unknown passed
            // below into FeatureType.Polygon.
            GeometryField shapeField = new GeometryField("Shape", "Shape", GeometryType.Polygon, spatialReferenceSystem);

            //目录要素类字段
            IFields exFields = new Fields();
            exFields.addField(oidField);
            exFields.addField(shapeField);
            exFields.addField(new Field("raster", "raster", FieldType.String, 2000));
            exFields.addField(new Field("name", "name", FieldType.String, 512));
            exFields.addField(new Field("minps", "minps", FieldType.Double));
            exFields.addField(new Field("maxps", "maxps", FieldType.Double));
            exFields.addField(new Field("lowps", "lowps", FieldType.Double));
            exFields.addField(new Field("highps", "highps", FieldType.Double));
            exFields.addField(new Field("category", "category", FieldType.Int));
            exFields.addField(new Field("tag", "tag", FieldType.String, 20));
            exFields.addField(new Field("groupname", "groupname", FieldType.String, 50));
            exFields.addField(new Field("productname", "productname", FieldType.String, 50));
            exFields.addField(new Field("centerx", "centerx", FieldType.Double));
            exFields.addField(new Field("centery", "centery", FieldType.Double));
            exFields.addField(new Field("sorder", "sorder", FieldType.Int));
            exFields.addField(new Field("zorder", "zorder", FieldType.Int));
            exFields.addField(new Field("typeid", "typeid", FieldType.Int));
            exFields.addField(new Field("itemts", "itemts", FieldType.Double));
            exFields.addField(new Field("uri", "uri", FieldType.Blob));
            exFields.addField(new Field("urihash", "urihash", FieldType.String, 1024));
            exFields.addField(new Field("rasterdata", "rasterdata", FieldType.Blob));
            // Caller fields are appended after the fixed columns and become extra columns of the
            // _CAT table only.
            if (fields != null) {
                for (IField field : fields) {
                    exFields.addField(field);
                }
            }

            // The generated table part adds 'GWMD_' and '_CAT' (9 characters), so isValidTableName
            // rejects base names longer than 54 characters. The original name string is recorded
            // as the feature dataset.
            IFeatureClass catFeatureClass = buildFeatureClass(nameObj.schema+".GWMD_"+tableName+"_CAT", exFields, FeatureType.Unknown, oidField, shapeField,"", name);

            String bndName=nameObj.schema+".GWMD_"+tableName+"_BND";
            IFields exFields2 = new Fields();
            exFields2.addField(oidField);
            exFields2.addField(shapeField);
            // The BND table holds only the key and shape columns.
            IFeatureClass bndFeatureClass = buildFeatureClass(bndName, exFields2, FeatureType.Unknown, oidField, shapeField,"", name);

             String artName=nameObj.schema+".GWMD_"+tableName+"_ART";
             IFields fields1 = new Fields();
             fields1.addField(oidField);
             fields1.addField(new Field("typename", "typename", FieldType.String, 50));
             fields1.addField(new Field("rastertype", "rastertype", FieldType.Blob));
             fields1.addField(new Field("description", "description", FieldType.String, 50));
             fields1.addField(new Field("firstadd", "firstadd", FieldType.DateTime));
             fields1.addField(new Field("lastadd", "lastadd", FieldType.DateTime));
             fields1.addField(new Field("lastsync", "lastsync", FieldType.DateTime));
             // The ART table reuses oidField as its SERIAL key and records name as its feature
             // dataset.
             ITable artTable = buildTable(artName, fields1, oidField,name);

            // Name and alias are the bare table part, and fullName goes to g, as for the other
            // dataset types. No table is created for the mosaic name itself.
            m mosaicDataset = new m(this,tableName,tableName);
            mosaicDataset.g(fullName);
            mosaicDataset.a(spatialReferenceSystem);
            mosaicDataset.a(catFeatureClass);
            mosaicDataset.b(bndFeatureClass);
            //设置默认的RasterInfo
            RasterInfo rasterInfo = new RasterInfo();
            rasterInfo.setBandCount(bandCount);
            rasterInfo.setPixelDataType(pixelDataType);
            rasterInfo.setXResolution(-1);
            rasterInfo.setYResolution(-1);
            rasterInfo.setHasInvalidValue(true);
            // There is one invalid value per band, with at least one slot: bandCount 3 gives [0.0,
            // 0.0, 0.0], and bandCount 0 or a negative count gives [0.0]. The array is Double[],
            // so Arrays.fill is what replaces its initial nulls.
            rasterInfo.setInvalidValue(new Double[bandCount > 0 ? bandCount : 1]);
            Arrays.fill(rasterInfo.getInvalidValue(), (double) 0);
            rasterInfo.setExtent(GeometryFunc.createEnvelope(t.bc, t.bc, t.bd, t.bd));
            rasterInfo.setSpatialReferenceSystem(spatialReferenceSystem);
            mosaicDataset.a(rasterInfo);
            //添加相关栅格数据集
            mosaicDataset.a(Collections.unmodifiableList(Arrays.asList(
                    catFeatureClass, bndFeatureClass, artTable)));
            // Only the mosaic itself goes to catalog.a; the three tables built above are not
            // passed on their own.
            this.catalog.a(mosaicDataset);
            this.commitTransaction();
            return mosaicDataset;
        }catch (Exception e){
            this.rollbackTransaction();
            throw e;
        }
    }

    /**
     * The pattern is checked first, then the 63-character cap. For example, 'roads_2' passes,
     * '9roads' fails the pattern, and a 64-character name of letters fails on length.
     */
    protected boolean isValidTableName(String name) {
        Matcher matcher = namePattern.matcher(name);
        if (!matcher.matches()) {
            return false;
        }
        if (name.length() > 63)
            return false;
        return true;
    }

    /**
     * Maps each FieldType to a clause of the form 'name type [NOT NULL] [DEFAULT ...]'. Most cases
     * also overwrite length and scale on the passed field (for example Int sets 32 and 0), so the
     * caller's field object changes. Types without a case, such as OID, throw.
     */
    public String fieldDefinition(IField field) {
        String sql;
        String fieldName = field.getName();
        switch (field.getFieldType()) {
            case Boolean:
                field.setLength(1);
                field.setScale(0);
                sql = fieldName + " bool";
                if (!field.getNullable())
                    sql += " NOT NULL";
                // Boolean.parseBoolean accepts only 'true' in any letter case, so a default of '1'
                // or 'yes' produces DEFAULT 'f'.
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    boolean value = Boolean.parseBoolean(field.getDefaultValue().toString());
                    if (value) {
                        sql += " DEFAULT 't'";
                    } else {
                        sql += " DEFAULT 'f'";
                    }
                }
                break;
            case Byte:
                // Length 3 gives char(3); a null or zero length gives plain char, which PostgreSQL
                // treats as char(1).
                if (field.getLength() != null && field.getLength() >= 1) {
                    sql = fieldName + String.format(" char(%d)", field.getLength());
                } else {
                    sql = fieldName + " char";
                }
                field.setScale(0);
                if (!field.getNullable())
                    sql += " NOT NULL";
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    // One surrounding pair of single quotes is stripped before quoting again, so
                    // defaults 'A' and A both produce DEFAULT 'A'.
                    sql += " DEFAULT '" + trimQuotes(field.getDefaultValue().toString(), "'") + "'";
                }
                break;
            case Decimal:
                // numeric(p,s) is used only when the length is at least 1 and the scale is set and
                // not negative. Length 10 with scale 2 gives numeric(10,2); a null scale gives
                // unconstrained numeric.
                if (field.getLength() != null && field.getLength() >= 1 && field.getScale() != null && field.getScale() >= 0) {
                    sql = fieldName + String.format(" numeric(%d,%d)", field.getLength(), field.getScale());
                } else {
                    sql = fieldName + " numeric";
                }
                if (!field.getNullable())
                    sql += " NOT NULL";
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    // Numeric defaults are inserted unquoted, as the value's text.
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case Double:
                field.setLength(53);
                field.setScale(0);
                sql = fieldName + " float8";
                if (!field.getNullable())
                    sql += " NOT NULL";
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case Short:
                field.setLength(16);
                field.setScale(0);
                sql = fieldName + " int2";
                if (!field.getNullable())
                    sql += " NOT NULL";
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case String:
                if (field.getLength() != null && field.getLength() >= 1) {
                    // With an Integer length, %s formats the same way %d would, so 50 gives
                    // varchar(50).
                    sql = fieldName + String.format(" varchar(%s)", field.getLength());
                } else {
                    sql = fieldName + " varchar";
                }
                if (!field.getNullable())
                    sql += " NOT NULL";
                // Unlike the other cases, any non-null default is written, even one whose text is
                // empty, which gives DEFAULT ''.
                if (field.getDefaultValue() != null)
                    sql += " DEFAULT '" + trimQuotes(field.getDefaultValue().toString(), "'") + "'";
                break;
            case Int:
                field.setLength(32);
                field.setScale(0);
                sql = fieldName + " int4";
                if (!field.getNullable())
                    sql += " NOT NULL";
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case Long:
                field.setLength(64);
                field.setScale(0);
                sql = fieldName + " int8";
                if (!field.getNullable())
                    sql += " NOT NULL";
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case Float:
                field.setLength(24);
                field.setScale(0);
                sql = fieldName + " float4";
                if (!field.getNullable())
                    sql += " NOT NULL";
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    sql += " DEFAULT " + field.getDefaultValue().toString();
                }
                break;
            case DateTime:
                field.setLength(6);
                field.setScale(0);
                // Length 6 records the fractional-second precision used in timestamp(6).
                sql = fieldName + " timestamp(6)";
                if (!field.getNullable())
                    sql += " NOT NULL";
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    sql += " DEFAULT '" + trimQuotes(field.getDefaultValue().toString(), "'") + "'";
                }
                break;
            // Blob never gets a DEFAULT clause, even when the field has a default value.
            case Blob:
                field.setLength(0);
                field.setScale(0);
                sql = fieldName + " bytea";
                if (!field.getNullable())
                    sql += " NOT NULL";
                break;
            case Text:
                field.setLength(0);
                field.setScale(0);
                sql = fieldName + " text";
                if (!field.getNullable())
                    sql += " NOT NULL";
                if (field.getDefaultValue() != null && field.getDefaultValue().toString().length() > 0) {
                    sql += " DEFAULT '" + trimQuotes(field.getDefaultValue().toString(), "'") + "'";
                }
                break;
            default:
                throw new RuntimeException("不支持的字段类型：" + field.getFieldType());
        }
        return sql;
    }

    /**
     * Removes at most one leading and one trailing copy of quotes, each independently. "'abc'"
     * gives abc, "'abc" gives abc, and "ab''" gives "ab'".
     */
    public String trimQuotes(String str, String quotes) {
        String s = str;
        if (s.startsWith(quotes)) {
            s = s.substring(quotes.length());
        }
        if (s.endsWith(quotes)) {
            s = s.substring(0, s.length() - quotes.length());
        }
        return s;
    }

    /**
     * The select list comes from the filter's subfield text unless it is null or exactly '*';
     * otherwise it comes from table.getFields().toString(). For a feature class, the shape entry
     * is wrapped so it returns binary: 'objectid,shape' gives 'objectid,ST_AsBinary(shape) as
     * shape'.
     */
    public String selectFields(ITable table, IQueryFilter queryFilter) {
        String[] fieldNames = null;
        if (queryFilter != null && queryFilter.getSubFields() != null && !queryFilter.getSubFields().equals("*")) {
            // The split is on bare commas and keeps spaces, so in 'objectid, shape' the entry '
            // shape' does not equal the shape name and is left unwrapped.
            fieldNames = queryFilter.getSubFields().split(",");
        } else {
            fieldNames = table.getFields().toString().split(",");
        }
        if (table instanceof IFeatureClass) {
            for (int i = 0; i < fieldNames.length; i++) {
                if (fieldNames[i].equalsIgnoreCase(((IFeatureClass) table).getShapeFieldName())) {
                    fieldNames[i] = String.format("ST_AsBinary(%s) as %s", fieldNames[i], fieldNames[i]);
                }
            }
        }
        return String.join(",", fieldNames);
    }

    /**
     * Joins the attribute where text and an optional spatial predicate with ' and '. It prefixes '
     * where ' only when one of them is present, then appends the postfix text. A null filter
     * returns empty text.
     */
    public String whereClause(ITable table, IQueryFilter queryFilter) {
        if (queryFilter == null)
            return "";
        String clause = "";
        if (queryFilter.getWhereClause() != null && queryFilter.getWhereClause().trim().length() > 0) {
            clause = queryFilter.getWhereClause();
        }

        if (queryFilter instanceof ISpatialFilter) {
            ISpatialFilter spatialFilter = (ISpatialFilter) queryFilter;
            if (spatialFilter.getGeometry() != null) {
                String geoFieldName = spatialFilter.getGeometryField();
                int srid = 0;
                // The default geometry column and the srid come from the table only for a feature
                // class. Any other table needs the filter to name the geometry field, and its srid
                // stays 0.
                if (table.getType() == GeoDatasetType.FeatureClass) {
                    if (geoFieldName == null || geoFieldName.trim().length() == 0)
                        geoFieldName = ((IFeatureClass) table).getShapeFieldName();
                    if (((IFeatureClass) table).getSpatialReferenceSystem() != null)
                        srid = ((IFeatureClass) table).getSpatialReferenceSystem().getSrid();
                }
                // When no geometry field name is found, the spatial part is dropped and only the
                // attribute clause remains.
                if (geoFieldName != null && geoFieldName.trim().length() > 0) {
                    String spatialQuery = "";
                    String spatialRel = "";
                    switch (spatialFilter.getSpatialRel()) {
                        case Equals:
                            spatialRel = "ST_Equals";
                            break;
                        case Intersects:
                            spatialRel = "ST_Intersects";
                            break;
                        case Contains:
                            spatialRel = "ST_Contains";
                            break;
                        case Crosses:
                            spatialRel = "ST_Crosses";
                            break;
                        case Disjoint:
                            spatialRel = "ST_Disjoint";
                            break;
                        case Overlaps:
                            spatialRel = "ST_Overlaps";
                            break;
                        case Touches:
                            spatialRel = "ST_Touches";
                            break;
                        case Within:
                            spatialRel = "ST_Within";
                            break;
                        default:
                            throw new RuntimeException("不支持的空间关系：" + spatialFilter.getSpatialRel());
                    }
                    if (clause != null && clause.trim().length() > 0) {
                        // The filter geometry is the first argument and the column the second.
                        // With where text 'code=1', Intersects, POINT(1 2) and srid 4326 this
                        // gives 'code=1 and ST_Intersects(st_geomfromtext('POINT(1 2)',  4326),
                        // shape)'.
                        spatialQuery = String.format(" and %s(st_geomfromtext('%s',  %d),  %s)", spatialRel, spatialFilter.getGeometry().toWkt(), srid, geoFieldName);
                        clause += spatialQuery;
                    } else {
                        spatialQuery = String.format("%s(st_geomfromtext('%s',  %d),  %s)", spatialRel, spatialFilter.getGeometry().toWkt(), srid, geoFieldName);
                        clause = spatialQuery;
                    }
                }
            }
        }
        if (clause != null && clause.trim().length() > 0) {
            clause = " where " + clause;
        }
        // The postfix is appended with no separator, so ' order by objectid' yields ' where code=1
        // order by objectid'.
        if (queryFilter.getPostfixClause() != null) {
            clause += queryFilter.getPostfixClause();
        }
        return clause;
    }

    /**
     * byte[] values, such as the ST_AsBinary output that selectFields requests, go to the byte[]
     * overload, and Strings go to the text overload. For PGgeometry, everything up to the first
     * ';' is cut off: 'SRID=4326;POINT(1 2)' gives 'POINT(1 2)', and text without ';' is kept
     * whole because indexOf returns -1. Null or any other type gives null.
     */
    public IGeometry toGeometry(Object obj) {
        if (obj != null) {
            if (obj instanceof byte[]) {
                return GeometryFunc.createGeometry((byte[]) obj);
            } else if (obj instanceof String) {
                return GeometryFunc.createGeometry((String) obj);
            } else if (obj instanceof PGgeometry) {
                String text = ((PGgeometry) obj).toString();
                return GeometryFunc.createGeometry(text.substring(text.indexOf(';') + 1));
            }
        }
        return null;
    }

    // 不声明受检异常而将其原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Through erasure the cast to T is unchecked and has no effect at run time, so the
        // original Throwable is thrown unchanged. The declared RuntimeException return type lets
        // callers write 'throw rethrow(e)', so the compiler sees that branch end.
        throw (T) thrown;
    }
}
