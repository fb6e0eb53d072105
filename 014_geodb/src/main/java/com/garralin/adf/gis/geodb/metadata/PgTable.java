/*
 * Wraps one database table as a dataset: it reads and caches the table's column list, key column
 * name and key column type, changes its schema, and hands out cursors for reading and writing
 * rows. Every SQL statement targets qualifiedName.k(), so init must run before any method that
 * builds SQL or reads the schema and table names. Each schema change runs in a workspace
 * transaction and, when getUseMetaTable is on, also updates metadata through workspace.cg. The
 * cached field list is changed only after commit, so a failed change leaves it as it was.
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
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PgTable extends GeoDataset
  implements ITable
{
  private static final Logger log = LoggerFactory.getLogger(PgTable.class);
  /**
   * Holds the workspace passed to the constructor, cast to aq, so a workspace of any other class
   * makes construction throw ClassCastException.
   */
  protected aq workspace;
  /**
   * Null means the key column name is not loaded yet; getOidFieldName fills it on first use and
   * setOidFieldName can preset it.
   */
  protected String oidFieldName;
  /**
   * Null until getFields loads it or setFields presets it. addField, alterField and deleteField
   * update it in step with the database after commit.
   */
  protected IFields fields;
  private String fullName;
  /**
   * Built in init. Its bB and bC are bound as table_schema and table_name in the key type lookup,
   * and k() is the table reference in every statement.
   */
  protected z qualifiedName;
  /**
   * Null means the type has not been looked up yet. Once set, even to Unknown, the lookup is not
   * repeated.
   */
  private FieldType oidType;

  protected PgTable(IFeatureWorkspace workspace, String name, String aliasName)
  {
    super(workspace, name, aliasName);
    this.type = GeoDatasetType.Table;
    this.workspace = ((aq)workspace);
  }

  public IFields getFields()
  {
    // Loads only once. If the workspace returns null, fields stays null and the next call tries
    // again.
    if (this.fields == null) {
      List fields = this.workspace.a(this.qualifiedName.bB, this.qualifiedName.bC, this);
      if (fields != null) {
        this.fields = new Fields(fields);
      }
      // The metadata table's name and alias overwrite those read from the database, matched
      // case-insensitively, and only the first match is used. For example, a column roadname with
      // a metadata entry "RoadName" takes that spelling and its alias. Columns with no entry keep
      // what was loaded.
      if ((fields != null) && (this.workspace.getUseMetaTable())) {
        List<IField> meta_fields = this.workspace.cg.g(this);
        for (IField fld : (List<IField>) fields) {
          IField meta_fld = meta_fields.stream().filter(f -> fld.getName().equalsIgnoreCase(f.getName())).findFirst().orElse(null);
          if (meta_fld != null) {
            fld.setName(meta_fld.getName());
            fld.setAliasName(meta_fld.getAliasName());
          }
        }
      }
    }
    return this.fields;
  }

  protected void setFields(IFields fields) {
    this.fields = fields;
  }

  public String getFullName()
  {
    return this.fullName;
  }

  /**
   * fullName is assigned before the z is constructed from this, and every method that uses
   * qualifiedName depends on this call.
   */
  protected void init(String fullName) {
    this.fullName = fullName;
    this.qualifiedName = new z(this);
  }

  public String getOidFieldName()
  {
    if (this.oidFieldName == null) {
      // If the workspace finds no key column it returns null, and the lookup is repeated on the
      // next call.
      this.oidFieldName = this.workspace.a(this.qualifiedName.bB, this.qualifiedName.bC);
    }

    return this.oidFieldName;
  }

  protected void setOidFieldName(String oidFieldName) {
    this.oidFieldName = oidFieldName;
  }

  public FieldType getOIDFieldType()
  {
    if (this.oidType != null) {
      return this.oidType;
    }
    // Unknown is stored before the lookup, so a table with no key column or a failed query settles
    // on Unknown and is never queried again.
    this.oidType = FieldType.Unknown;
    try {
      if (getOidFieldName() == null)
        return this.oidType;
      // The key name is lowercased on both sides of the comparison, so the casing of the key name
      // does not matter.
      String sql = "select data_type,udt_name from information_schema.columns col where col.table_schema=? and col.table_name=? and lower(col.column_name)=?";

      Map rs = (Map)this.workspace.queryOne(sql, new Object[] { this.qualifiedName.bB, this.qualifiedName.bC, getOidFieldName().toLowerCase() });

      if (rs != null) {
        String data_type = rs.get("data_type").toString();
        this.oidType = this.workspace.z(data_type);
      }
    } catch (Exception e) {
      log.error(this.fullName + "主键字段信息读取异常", e);
    }
    return this.oidType;
  }

  protected void setOidFieldType(FieldType oidFieldType) {
    this.oidType = oidFieldType;
  }

  protected void setParentDatasetName(String featureDatasetName)
  {
    this.parentDatasetName = featureDatasetName;
  }

  public boolean canDelete()
  {
    return true;
  }

  /**
   * The drop and the metadata cleanup commit together. On any failure the transaction is rolled
   * back and the error is rethrown wrapped, so this either returns true or throws.
   */
  public boolean delete()
  {
    try {
      this.workspace.beginTransaction();

      dropTable();

      this.workspace.commitTransaction();

      return true;
    }
    catch (Exception e) {
      this.workspace.rollbackTransaction();
      throw new RuntimeException("删除[" + getName() + "]失败", e);
    }
  }

  protected void dropTable()
  {
    // The DROP runs only when the workspace's b check passes for this schema and table. The
    // metadata entry is removed either way when the metadata table is in use.
    if (this.workspace.b(this.qualifiedName.bB, this.qualifiedName.bC, false)) {
      String sql = "drop table " + this.qualifiedName.k();
      this.workspace.excuteSql(sql);
    }

    if (this.workspace.getUseMetaTable())
      this.workspace.cg.e(this);
  }

  public boolean alterAliasName(String aliasName)
  {
    // Only the metadata record changes; no SQL touches the table. The local alias changes only
    // when cg.a reports success.
    if (this.workspace.cg.a(this, aliasName)) {
      this.aliasName = aliasName;
      return true;
    }
    return false;
  }

  public Long getDataCount()
  {
    return this.workspace.d(this.qualifiedName.bB, this.qualifiedName.bC);
  }

  public Long getDataSize()
  {
    return this.workspace.e(this.qualifiedName.bB, this.qualifiedName.bC);
  }

  public boolean addField(IField newField)
  {
    // The name is checked before any SQL runs, and a rejected name throws instead of returning
    // false.
    if (!this.workspace.x(newField.getName())) {
      throw new IllegalArgumentException(String.format("[%s]字段名称只能包含大小写字母、数字、下划线、中文，且不以数字开头，长度小于63", new Object[] { newField.getName() }));
    }

    try
    {
      this.workspace.beginTransaction();

      // The column definition text comes from workspace.g(newField).
      String sql = "ALTER TABLE " + this.qualifiedName.k() + " ADD COLUMN " + this.workspace.g(newField);
      this.workspace.excuteSql(sql);

      if (this.workspace.getUseMetaTable()) {
        this.workspace.cg.a(this, newField, false);
      }

      this.workspace.commitTransaction();

      // The cached list gains the field only after commit. On failure the error is logged, the
      // transaction is rolled back and the method returns false.
      getFields().addField(newField);

      return true;
    } catch (Exception e) {
      log.error("新建字段失败", e);
      this.workspace.rollbackTransaction();
    }

    return false;
  }

  public boolean alterField(String name, IField newField)
  {
    IField field = getFields().findField(name);
    if (field != null)
    {
      String newAliasName = newField.getAliasName();
      // A null or empty new alias means keep the current one, and so does an alias equal to the
      // current one.
      boolean aliasChanged = (newAliasName != null) && (!newAliasName.isEmpty()) && (!Objects.equals(field.getAliasName(), newAliasName));

      // Returns null when the type is unchanged. An unsupported conversion throws here, before any
      // transaction starts.
      String newDataType = changedType(name, field, newField);

      if ((!aliasChanged) && (newDataType == null)) {
        return true;
      }
      // Changes are staged on a clone so the cached field is modified only after the database work
      // commits.
      IField newFieldCopy = field.clone();
      if (aliasChanged) {
        newFieldCopy.setAliasName(newAliasName);
      }

      if (newDataType != null) {
        newFieldCopy.setFieldType(newField.getFieldType());
        newFieldCopy.setLength(newField.getLength());
        newFieldCopy.setScale(newField.getScale());
      }
      try
      {
        this.workspace.beginTransaction();

        if (newDataType != null) {
          String sql = String.format("ALTER TABLE %s ALTER COLUMN %s TYPE %s", new Object[] { this.qualifiedName.k(), quotedName(field), newDataType });

          this.workspace.excuteSql(sql);

          // On a type change the whole staged copy, including any new alias, goes to the metadata
          // table. On an alias-only change only the alias is written.
          if (this.workspace.getUseMetaTable()) {
            this.workspace.cg.b(this, newFieldCopy, false);
          }
        }
        else if ((aliasChanged) && (this.workspace.getUseMetaTable())) {
          this.workspace.cg.a(this, field, newAliasName);
        }
        // The alias is also written as the column's database comment.
        if (aliasChanged) {
          String sql = commentSql(this.qualifiedName.k(), quotedName(field), newAliasName);

          this.workspace.excuteSql(sql);
        }

        this.workspace.commitTransaction();

        if (aliasChanged) {
          field.setAliasName(newAliasName);
        }

        if (newDataType != null) {
          field.setFieldType(newFieldCopy.getFieldType());
          field.setLength(newFieldCopy.getLength());
          field.setScale(newFieldCopy.getScale());
        }
        return true;
      } catch (Exception e) {
        // A failed rollback is only logged, so the exception thrown is the original one.
        try {
          this.workspace.rollbackTransaction();
        } catch (Exception e1) {
          log.error("回滚字段修改失败", e1);
        }

        throw new RuntimeException(String.format("[%s]修改字段失败：%s", new Object[] { name, e.getMessage() }), e);
      }

    }

    return false;
  }

  /**
   * Returns the target SQL type for ALTER COLUMN ... TYPE, or null when nothing about the type
   * changes. The same type with a size change yields a new size, and of the cross-type changes
   * only numeric to String or Text is allowed.
   */
  private static String changedType(String name, IField field, IField newField)
  {
    if (field.getFieldType() == newField.getFieldType())
    {
      if (field.getFieldType() == FieldType.String)
      {
        // A null or non-positive length counts as 0, so changing a length from null to 0 is not
        // treated as a change. A change from 50 to 100 yields varchar(100).
        int oldLen = (field.getLength() != null) && (field.getLength().intValue() >= 1) ? field.getLength().intValue() : 0;

        int newLen = (newField.getLength() != null) && (newField.getLength().intValue() >= 1) ? newField.getLength().intValue() : 0;

        if (oldLen != newLen) {
          return varcharType(newField);
        }
      }
      else if (field.getFieldType() == FieldType.Decimal) {
        if ((!Objects.equals(field.getLength(), newField.getLength())) || (!Objects.equals(field.getScale(), newField.getScale())))
        {
          // For example, precision 10 and scale 2 changing to 12 and 2 gives numeric(12,2). A null
          // or zero precision, or a null scale, falls back to unbounded numeric.
          if ((newField.getLength() != null) && (newField.getLength().intValue() > 0) && (newField.getScale() != null) && (newField.getScale().intValue() >= 0))
          {
            return String.format("numeric(%d,%d)", new Object[] { newField.getLength(), newField.getScale() });
          }

          return "numeric";
        }
      }

      // Types other than String and Decimal, such as Int to Int, never need an ALTER.
      return null;
    }

    if (isNumeric(field.getFieldType())) {
      if (newField.getFieldType() == FieldType.String)
        return varcharType(newField);
      if (newField.getFieldType() == FieldType.Text) {
        return "TEXT";
      }
    }
    // Every other pair, such as String to Int or Text to String, is rejected.
    throw new RuntimeException(
      String.format("[%s]字段类型不支持修改：%s->%s", new Object[] { name, field.getFieldType(), newField.getFieldType() }));
  }

  private static String varcharType(IField newField) {
    // A null or zero length gives varchar with no limit.
    if ((newField.getLength() != null) && (newField.getLength().intValue() > 0))
      return String.format("varchar(%d)", new Object[] { newField.getLength() });
    return "varchar";
  }

  private static boolean isNumeric(FieldType fieldType)
  {
    // Decimal counts as numeric here, so a Decimal column can also be changed to String or Text.
    return (fieldType == FieldType.Int) || (fieldType == FieldType.Long) || (fieldType == FieldType.Short) || (fieldType == FieldType.Byte) || (fieldType == FieldType.Float) || (fieldType == FieldType.Double) || (fieldType == FieldType.Decimal);
  }

  private static String commentSql(String table, String field, String aliasName)
  {
    // Single quotes in the alias are doubled so it stays one SQL literal. For example, it's
    // becomes 'it''s'.
    return String.format("COMMENT ON COLUMN %s.%s IS '%s'", new Object[] { table, field, aliasName
      .replace("'", "''") });
  }

  public boolean alterFieldAliasName(String fieldName, String fieldAliasName)
  {
    IField field = getFields().findField(fieldName);
    if (field != null) {
      // The metadata is updated first and outside any transaction. A failure of the comment SQL is
      // only logged, and the cached alias is set whatever happens.
      this.workspace.cg.a(this, field, fieldAliasName);
      try
      {
        // The COMMENT runs only for a non-null alias that differs from the cached one.
        if ((fieldAliasName != null) && (!fieldAliasName.equals(field.getAliasName()))) {
          String sql = commentSql(this.qualifiedName.k(), quotedName(field), fieldAliasName);

          this.workspace.excuteSql(sql);
        }
      }
      catch (Exception e) {
        log.error("修改字段注释失败", e);
      }
      field.setAliasName(fieldAliasName);
      return true;
    }

    return false;
  }

  public boolean deleteField(String fieldName) {
    int fld_idx = getFields().findFieldIndex(fieldName);
    if (fld_idx > -1) {
      try {
        IField field = getFields().findField(fieldName);
        // The index and the field are looked up separately, and the method returns false if the
        // field found has a different name from the one requested.
        if ((field == null) || (!field.getName().equalsIgnoreCase(fieldName)))
        {
          return false;
        }

        this.workspace.beginTransaction();

        String sql = String.format("ALTER TABLE %s DROP COLUMN %s", new Object[] { this.qualifiedName.k(), quotedName(field) });

        this.workspace.excuteSql(sql);

        if (this.workspace.getUseMetaTable()) {
          this.workspace.cg.b(this, field.getName());
        }
        this.workspace.commitTransaction();

        // The field is removed from the cache by index, and only after the drop has committed.
        getFields().removeField(fld_idx);

        return true;
      } catch (Exception e) {
        log.error("删除字段" + fieldName + "失败", e);
        this.workspace.rollbackTransaction();
      }
    }

    return false;
  }

  public ICursor searchRow(IQueryFilter filter)
  {
    // The cursor runs its query as soon as it is constructed.
    return new QueryCursor(this.workspace, this, filter);
  }

  public ICursor insertRow()
  {
    return new aj(this.workspace, this);
  }

  public ICursor batchInsertRow()
  {
    return this.workspace.b(this);
  }

  public ICursor updateRow(IQueryFilter filter)
  {
    return new ap(this.workspace, this, filter);
  }

  public boolean deleteRow(Object oid)
  {
    // A null id or a table without a resolvable key field throws. The method returns true whether
    // or not any row matched.
    if (oid == null) {
      throw new IllegalArgumentException("id is null");
    }

    IField key_fld = getFields().findField(getOidFieldName());
    if (key_fld == null) {
      throw new IllegalArgumentException("key field is null");
    }

    String sql = String.format("delete from %s where %s=?", new Object[] { this.qualifiedName.k(), quotedName(key_fld) });

    this.workspace.excuteSql(sql, new Object[] { convertOid(oid) });

    return true;
  }

  public long deleteRow(IQueryFilter filter)
  {
    String sql = String.format("delete from %s", new Object[] { this.qualifiedName.k() });

    // The filter's WHERE text is appended as is, and the result of excuteSql is returned
    // unchanged.
    String fil = this.workspace.getWhereClause(this, filter);
    sql = sql + fil;

    return this.workspace.excuteSql(sql);
  }

  public long count(IQueryFilter filter)
  {
    String sql = String.format("select count(*) from %s", new Object[] { this.qualifiedName.k() });

    String fil = this.workspace.getWhereClause(this, filter);
    sql = sql + fil;

    Object result = this.workspace.queryScalar(sql);
    // The scalar is parsed from its string form.
    return Long.parseLong(result.toString());
  }

  @SneakyThrows
  public IRow getRow(Object oid)
  {
    if (oid == null) {
      throw new IllegalArgumentException("id is null");
    }

    IField key_fld = getFields().findField(getOidFieldName());
    if (key_fld == null) {
      throw new IllegalArgumentException("key field is null");
    }

    // The select list comes from workspace.a(this, null), and the key is bound as the only
    // parameter after convertOid.
    String sql = String.format("select %s from %s where %s=?", new Object[] { this.workspace.a(this, null), this.qualifiedName.k(), quotedName(key_fld) });

    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      st = this.workspace.getConnection().prepareStatement(sql, 1003, 1007);

      st.setObject(1, convertOid(oid));

      rs = st.executeQuery();
      if (rs.next()) {
        // The row covers the whole cached field list, but only result columns whose names match a
        // field are filled. Shape columns are read as text and passed through workspace.a.
        Row rVal = new Row(this, key_fld.getName(), getFields());
        ResultSetMetaData md = rs.getMetaData();

        int col_count = md.getColumnCount();
        for (int i = 1; i <= col_count; i++) {
          IField fld = rVal.getFields().findField(md.getColumnName(i));
          if (fld != null) {
            if (fld.getFieldType() == FieldType.Shape) {
              rVal.setValue(fld.getName(), this.workspace.a(rs.getString(i)));
            } else {
              rVal.setValue(fld.getName(), rs.getObject(i));
            }
          }
        }
        return rVal;
      }return null;
    }
    finally
    {
      // Both are closed in finally, even when the query throws. The workspace connection itself
      // stays open.
      this.workspace.closeObject(rs);
      this.workspace.closeObject(st);
    }
  }

  public IRow createRow()
  {
    return new Row(this, getOidFieldName(), getFields());
  }

  // string ids are parsed to the key column's numeric type
  protected Object convertOid(Object id)
  {
    // Decimal ids pass through unchanged and String or Text keys are stringified. With an Int key,
    // "42" becomes Integer 42, while "4x" throws NumberFormatException. An Unknown key type
    // returns the id as given.
    switch (getOIDFieldType()) {
    case Short:
      if ((id instanceof String))
        return Short.valueOf(id.toString());
      return id;
    case Int:
      if ((id instanceof String))
        return Integer.valueOf(id.toString());
      return id;
    case Long:
      if ((id instanceof String))
        return Long.valueOf(id.toString());
      return id;
    case Float:
      if ((id instanceof String))
        return Float.valueOf(id.toString());
      return id;
    case Double:
      if ((id instanceof String))
        return Double.valueOf(id.toString());
      return id;
    case Decimal:
      return id;
    case String:
    case Text:
      return id.toString();
    }
    return id;
  }

  protected String quotedName(IField field)
  {
    // A physical name is wrapped in double quotes, which keeps its exact case and characters.
    // Without one, the logical name is used bare.
    if ((field.getPhysicalName() != null) && (!field.getPhysicalName().isEmpty()))
      return "\"" + field.getPhysicalName() + "\"";
    return field.getName();
  }
}
