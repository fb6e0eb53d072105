/*
 * Gives table-level access to a PostgreSQL table through the workspace. The field list,
 * primary-key name and key type are loaded lazily and cached. The add-field and delete-field paths
 * edit the cached field list only after their transaction commits. Every SQL statement is built
 * from sqlName, which only setFullName assigns, so the full name must be set before any query, row
 * or schema method runs. Metadata-table calls are guarded by getUseMetaTable, except in
 * alterAliasName and alterFieldAliasName, which call the metadata table directly.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.GeoDataset;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.cursor.Row;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads rows, deletes rows, counts rows and changes the schema of one table, and hands out cursors
 * for searching, inserting and updating.
 */
class PgTable extends GeoDataset implements ITable {
    //记录日志
    private static final Logger log = LoggerFactory.getLogger(PgTable.class);

    /**
     * The workspace is cast to PgWorkspace, so passing any other IFeatureWorkspace implementation
     * fails here with ClassCastException.
     */
    protected PgTable(IFeatureWorkspace workspace, String name, String aliasName) {
        super(workspace, name, aliasName);

        type = GeoDatasetType.Table;
        pgWorkspace = (PgWorkspace) workspace;
    }

    protected PgWorkspace pgWorkspace;
    /**
     * Null until getOidFieldName looks up the primary key or setOidFieldName sets it.
     */
    protected String oidField;
    /**
     * Null until getFields loads it or setFields assigns it.
     */
    protected IFields fields;

    /**
     * 全名
     */
    private String fullName;

    /**
     * SQL模式的名称
     */
    protected QualifiedName sqlName;

    /**
     * OID类型
     */
    private FieldType oidType;

    @Override
    public IFields getFields() {
        // The database is read only while the cache is empty. Each loaded field then takes the
        // spelling and alias of the metadata entry whose name matches case-insensitively. For
        // example, a loaded column roadname with a metadata entry RoadName becomes RoadName.
        if (fields == null) {
            // This local list shadows the member inside the block, so the renaming loop below
            // walks the loaded IField objects.
            List<IField> fields = pgWorkspace.loadFields(sqlName.schemaName, sqlName.objectName, this);
            if (fields != null) {
                this.fields = new Fields(fields);
            }
            if (fields != null && pgWorkspace.getUseMetaTable()) {
                //利用元数据获取名字和别名
                List<IField> nameFields = pgWorkspace.metaTable.listFields(this);
                for (IField fld : fields) {
                    // A loaded field with no metadata entry keeps its loaded name and alias.
                    IField fld2 = nameFields.stream().filter(item -> fld.getName().equalsIgnoreCase(item.getName())).findFirst().orElse(null);
                    if (fld2 != null) {
                        fld.setName(fld2.getName());
                        fld.setAliasName(fld2.getAliasName());
                    }
                }
            }
        }
        // Here the name refers to the member again. It stays null when loadFields returned null,
        // so the next call tries loading again.
        return fields;
    }

    protected void setFields(IFields fields) {
        this.fields = fields;
    }

    @Override
    public String getFullName() {
        return this.fullName;
    }

    /**
     * sqlName is derived from this dataset at the moment the full name is set, so the two stay
     * consistent only if the name is changed through this setter.
     */
    protected void setFullName(String fullName) {
        this.fullName = fullName;
        this.sqlName = new QualifiedName(this);
    }

    @Override
    public String getOidFieldName() {
        // A null result is not cached, so a table without a primary key repeats this query on
        // every call.
        if (oidField == null) {
            oidField = pgWorkspace.queryPrimaryKey(sqlName.schemaName, sqlName.objectName);
        }

        return oidField;
    }

    protected void setOidFieldName(String oidFieldName) {
        this.oidField = oidFieldName;
    }

    @Override
    public FieldType getOIDFieldType() {
        if (oidType != null) {
            return oidType;
        } else {
            // Unknown is cached before the lookup runs. As a result, a missing key, a missing row
            // or a failed query all leave Unknown, and later calls return it without querying
            // again.
            oidType = FieldType.Unknown;
            try {
                if (getOidFieldName() != null) {
                    String sqlInfo = "select data_type,udt_name from information_schema.columns col where col.table_schema=? and col.table_name=? and lower(col.column_name)=?";

                    // The three arguments fill the three placeholders in order. The column name is
                    // lower-cased on both sides, so a key named ID still matches the column id.
                    Map<String, Object> row = pgWorkspace.queryOne(sqlInfo, sqlName.schemaName, sqlName.objectName, getOidFieldName().toLowerCase());
                    if (row != null) {
                        String dataType = row.get("data_type").toString();

                        oidType = pgWorkspace.toFieldType(dataType);
                    }
                }
            } catch (Exception ex) {
                // The error is logged, not thrown, and the method returns Unknown.
                log.error(this.fullName + "主键字段信息读取异常", ex);
            }

            return oidType;
        }
    }

    protected void setOidType(FieldType oidFieldType) {
        oidType = oidFieldType;
    }

    protected void setParentDatasetName(String featureDatasetName) {
        parentDatasetName = featureDatasetName;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    @Override
    public boolean delete() {
        try {
            // The drop runs in a transaction that is rolled back on failure. Failures surface as a
            // RuntimeException, so this method never returns false.
            pgWorkspace.beginTransaction();

            dropTable();

            pgWorkspace.commitTransaction();
            return true;
        } catch (Exception ex) {
            pgWorkspace.rollbackTransaction();
            throw new RuntimeException("删除[" + getName() + "]失败", ex);
        }
    }

    /**
     * 删除表
     */
    protected void dropTable() {
        // The existence check lets delete succeed on a table that is already gone while still
        // removing its metadata entry.
        if (pgWorkspace.tableExists(sqlName.schemaName, sqlName.objectName, false)) {
            pgWorkspace.excuteSql("drop table " + sqlName.getQuotedName());
        }

        if (pgWorkspace.getUseMetaTable()) {
            pgWorkspace.metaTable.deleteDataset(this);
        }

    }

    @Override
    public boolean alterAliasName(String newAliasName) {
        // When the metadata rename reports false, aliasName is left unchanged and false is
        // returned.
        if (pgWorkspace.metaTable.renameDataset(this, newAliasName)) {
            this.aliasName = newAliasName;
            return true;
        }

        return false;
    }

    @Override
    public Long getDataCount() {
        return pgWorkspace.queryRowEstimate(sqlName.schemaName, sqlName.objectName);
    }

    @Override
    public Long getDataSize() {
        return pgWorkspace.queryTotalSize(sqlName.schemaName, sqlName.objectName);
    }

    @Override
    public boolean addField(IField newField) {
        // The name is checked before any transaction starts, and an invalid name throws
        // IllegalArgumentException. Any later failure is logged, rolled back, and returned as
        // false.
        if (!pgWorkspace.isValidName(newField.getName()))
            throw new IllegalArgumentException(String.format("[%s]字段名称只能包含大小写字母、数字、下划线、中文，且不以数字开头，长度小于%s", newField.getName(), 63));

        try {
            pgWorkspace.beginTransaction();

            String sql = "ALTER TABLE " + sqlName.getQuotedName() +
                    " ADD COLUMN " + pgWorkspace.buildColumnDef(newField);

            pgWorkspace.excuteSql(sql);

            if (pgWorkspace.getUseMetaTable()) {
                //记录别名
                pgWorkspace.metaTable.addField(this, newField, false);
            }

            // The cache is touched only after commit, so a failed ALTER leaves the cached field
            // list as it was.
            pgWorkspace.commitTransaction();
            //添加到缓存
            getFields().addField(newField);
            return true;
        } catch (Exception ex) {
            log.error("新建字段失败", ex);
            pgWorkspace.rollbackTransaction();
        }
        return false;
    }

    @Override
    public boolean alterField(String fieldName, IField newField) {
        // Returns false when the field is not in the cached list. The alias change is applied
        // first, outside any transaction, and stays in place if the type change below throws.
        IField field = getFields().findField(fieldName);
        if (field != null) {
            if (newField.getAliasName() != null
                    && !newField.getAliasName().isEmpty()
                    && !field.getAliasName().equals(newField.getAliasName())) {
                //修改别名
                this.alterFieldAliasName(fieldName, newField.getAliasName());
            }

            // Only numeric source types can change, and only to String or Text. For example, Int
            // to String with length 50 produces ALTER TABLE <table> ALTER COLUMN <column> TYPE
            // VARCHAR(50). Every other combination throws.
            if (field.getFieldType() != newField.getFieldType()) {
                //修改类型
                if (field.getFieldType() == FieldType.Int ||
                        field.getFieldType() == FieldType.Long ||
                        field.getFieldType() == FieldType.Short ||
                        field.getFieldType() == FieldType.Byte ||
                        field.getFieldType() == FieldType.Float ||
                        field.getFieldType() == FieldType.Double ||
                        field.getFieldType() == FieldType.Decimal) {
                    String format1 = "ALTER TABLE %s ALTER COLUMN %s TYPE ";
                    String sql = String.format(format1, sqlName.getQuotedName(), quotedName(field));
                    if (newField.getFieldType() == FieldType.String) {
                        sql += "VARCHAR";
                        // A null or non-positive length yields VARCHAR without a limit.
                        if (newField.getLength() != null && newField.getLength() > 0) {
                            sql += "(" + newField.getLength() + ")";
                        }
                    } else if (newField.getFieldType() == FieldType.Text) {
                        sql += "TEXT";
                    } else {
                        throw new RuntimeException(String.format("[%s]字段类型不支持修改：%s->%s", fieldName, field.getFieldType(), newField.getFieldType()));
                    }

                    try {
                        pgWorkspace.excuteSql(sql);
                    } catch (Exception e) {
                        throw new RuntimeException(String.format("[%s]修改字段类型[%s->%s]失败：" + e.getMessage(), fieldName, field.getFieldType(), newField.getFieldType()), e);
                    }
                } else {
                    throw new RuntimeException(String.format("[%s]字段类型不支持修改：%s->%s", fieldName, field.getFieldType(), newField.getFieldType()));
                }
            }

            // True means the field was found, whether or not anything changed.
            return true;
        }
        return false;
    }

    @Override
    public boolean alterFieldAliasName(String fieldName, String newFieldAliasName) {
        IField field = getFields().findField(fieldName);
        if (field != null) {
            // The metadata alias is written before the database comment and regardless of whether
            // the comment succeeds.
            pgWorkspace.metaTable.setFieldAlias(this, field, newFieldAliasName);

            //简单处理,避免重复修改
            try {
                // The comment is skipped when the new alias is null or equals the cached alias.
                // Single quotes are doubled, so road's becomes 'road''s' inside the SQL literal.
                if (newFieldAliasName != null && !newFieldAliasName.equals(field.getAliasName())) {
                    String sql = "COMMENT ON COLUMN %s.%s" + " IS '%s'";
                    sql = String.format(sql, sqlName.getQuotedName(), quotedName(field), newFieldAliasName.replace("'", "''"));
                    pgWorkspace.excuteSql(sql);
                }
            } catch (Exception ex) {
                // A failed COMMENT is only logged; the cached alias is still updated and true is
                // returned.
                log.error("修改字段注释失败", ex);
            }

            field.setAliasName(newFieldAliasName);
            return true;
        }

        return false;
    }

    @Override
    public boolean deleteField(String fieldName) {
        // The index is looked up once and reused for both the DROP and the cache removal, so the
        // cache entry removed is the column that was dropped.
        int fieldIndex = getFields().findFieldIndex(fieldName);
        if (fieldIndex > -1) {
            try {
                pgWorkspace.beginTransaction();
                IField field = getFields().getField(fieldIndex);
                String sql = String.format("ALTER TABLE %s DROP COLUMN %s", sqlName.getQuotedName(), quotedName(field));
                pgWorkspace.excuteSql(sql);

                if (pgWorkspace.getUseMetaTable()) {
                    pgWorkspace.metaTable.hasField(this, fieldName);
                }

                pgWorkspace.commitTransaction();
                //缓存中删除
                getFields().removeField(fieldIndex);
                return true;
            } catch (Exception ex) {
                log.error("删除字段" + fieldName + "失败", ex);
                pgWorkspace.rollbackTransaction();
            }
        }
        return false;
    }

    @Override
    public ICursor searchRow(IQueryFilter filter) {
        // ResultCursor runs its query in the constructor, and its insert, update and delete
        // methods all return false.
        return new ResultCursor(pgWorkspace, this, filter);
    }

    @Override
    public ICursor insertRow() {
        return new JdbcInsertCursor(pgWorkspace, this);
    }

    @Override
    public ICursor batchInsertRow() {
        return pgWorkspace.createInsertCursor(this);
    }

    @Override
    public ICursor updateRow(IQueryFilter filter) {
        return new PgCursor(pgWorkspace, this, filter);
    }

    @Override
    public boolean deleteRow(Object oid) {
        // A null id is rejected before any lookup. The key column comes from getOidFieldName
        // matched against the cached fields, so a table without a detected key throws key field is
        // null.
        if (oid == null) {
            throw new IllegalArgumentException("id is null");
        }

        IField fieldOid = this.getFields().findField(getOidFieldName());

        if (fieldOid == null) {
            throw new IllegalArgumentException("key field is null");
        }

        String sqlDelete = String.format("delete from %s where %s=?", sqlName.getQuotedName(), quotedName(fieldOid));

        // The id is bound as a parameter after conversion to the key's Java type. The result is
        // true whatever number of rows the delete touched.
        pgWorkspace.excuteSql(sqlDelete, convertOid(oid));
        return true;
    }

    @Override
    public long deleteRow(IQueryFilter filter) {
        String sqlDelete = String.format("delete from %s", sqlName.getQuotedName());
        String whereClause = pgWorkspace.getWhereClause(this, filter);

        // The where clause is concatenated directly after the table name, and the affected row
        // count from the workspace is returned.
        sqlDelete += whereClause;
        return pgWorkspace.excuteSql(sqlDelete);
    }

    @Override
    public long count(IQueryFilter filter) {
        String sqlId = String.format("select count(*) from %s", sqlName.getQuotedName());
        String whereClause = pgWorkspace.getWhereClause(this, filter);

        sqlId += whereClause;
        // The scalar is converted through toString before parsing, so any numeric type the driver
        // returns for count(*) yields a long.
        return Long.parseLong(pgWorkspace.queryScalar(sqlId).toString());
    }

    @Override
    public IRow getRow(Object oid) {
        if (oid == null) {
            throw new IllegalArgumentException("id is null");
        }

        IField fieldOid = this.getFields().findField(getOidFieldName());

        if (fieldOid == null) {
            throw new IllegalArgumentException("key field is null");
        }

        // Uses the same key validation as deleteRow(Object), then selects the workspace's field
        // list for this table by the converted key value.
        String sql = String.format("select %s from %s where %s=?", pgWorkspace.getSelectFields(this, null),
                sqlName.getQuotedName(), quotedName(fieldOid));

        PreparedStatement statement = null;
        ResultSet resultSet = null;
        try {
            // The connection belongs to the workspace and is not closed here. Only the result set
            // and the statement are closed, in the finally block.
            statement = pgWorkspace.getConnection().prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            statement.setObject(1, convertOid(oid));

            resultSet = statement.executeQuery();
            // Returns null when no row has the given key.
            if (!resultSet.next()) {
                return null;
            }

            IRow row = new Row(this, fieldOid.getName(), getFields());

            ResultSetMetaData metaData = resultSet.getMetaData();
            int fieldCount = metaData.getColumnCount();
            for (int i = 1; i <= fieldCount; i++) {
                // Result columns are matched to cached fields by name, and columns with no match
                // are skipped. Shape columns are read as text and passed through toGeometry, while
                // every other column is stored as the driver's object.
                IField fld = row.getFields().findField(metaData.getColumnName(i));
                if (fld != null) {
                    if (fld.getFieldType() == FieldType.Shape) {
                        String wkt = resultSet.getString(i);
                        row.setValue(fld.getName(), pgWorkspace.toGeometry(wkt));
                    } else {
                        Object val = resultSet.getObject(i);
                        row.setValue(fld.getName(), val);
                    }
                }

            }

            return row;
        } catch (SQLException ex) {
            // The SQLException escapes unchecked, so callers see it without a throws clause.
            throw sneakyThrow(ex);
        } finally {
            pgWorkspace.closeObject(resultSet);
            pgWorkspace.closeObject(statement);
        }
    }

    @Override
    public IRow createRow() {
        // The row is built from getOidFieldName and getFields, so it triggers their lazy loading.
        return new Row(this, getOidFieldName(), getFields());
    }

    protected Object convertOid(Object oid) {
        // Only String ids are parsed, according to the cached key type. For example, "1001" for a
        // Long key becomes Long 1001, while a non-numeric string throws NumberFormatException.
        FieldType oidType = getOIDFieldType();

        switch (oidType) {
            case Short:
                if (oid instanceof String) {
                    return Short.valueOf(oid.toString());
                } else {
                    return oid;
                }
            case Int:
                if (oid instanceof String) {
                    return Integer.valueOf(oid.toString());
                } else {
                    return oid;
                }
            case Long:
                if (oid instanceof String) {
                    return Long.valueOf(oid.toString());
                } else {
                    return oid;
                }
            case Float:
                if (oid instanceof String) {
                    return Float.valueOf(oid.toString());
                } else {
                    return oid;
                }
            case Double:
                if (oid instanceof String) {
                    return Double.valueOf(oid.toString());
                } else {
                    return oid;
                }
            case Decimal:
                // Decimal and unrecognised key types pass the id through unchanged.
                return oid;
            case String:
            case Text:
                // String and Text keys use toString, so Integer 7 is bound as "7".
                return oid.toString();
            default:
                return oid;
        }
    }

    protected String quotedName(IField field) {
        // The physical name is double-quoted so its case is preserved. Without a physical name the
        // logical name is used unquoted, and PostgreSQL folds it to lower case.
        if (field.getPhysicalName() != null && !field.getPhysicalName().isEmpty()) {
            return "\"" + field.getPhysicalName() + "\"";
        } else {
            return field.getName();
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
