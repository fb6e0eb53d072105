/*
 * Keeps per-field metadata for feature classes in the gw_field_metadata table, one row per class
 * and field, and turns those rows back into IField objects. createMetaTable creates the table and
 * its indexes, and the table must exist before any other call. The insert, update and delete
 * methods write rows with bound parameters through PgWorkspace.excuteSql. queryFields reads the
 * rows back. Class and field names are matched case-insensitively by lowering both the column and
 * the argument, so a class stored as "Roads" is found by "ROADS". The field_type code written on
 * insert or update decides which field kind and FieldType queryFields builds when it reads the
 * row.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor
@Data
class PgWorkspaceMetaField {
  /**
   * Data methods prefix this name with pgWorkspace.metaSchema, while createMetaTable prefixes it
   * with its schemaName argument.
   */
  protected static final String tableName = "gw_field_metadata";

  protected final static String classNameColumn = "class_name";
  protected final static String fieldNameColumn = "field_name";
  protected final static String aliasNameColumn = "alias_name";
  /**
   * Holds the kind code (4097, 4098 or 12289 when written here), while data_type holds the
   * FieldType value.
   */
  protected final static String fieldTypeColumn = "field_type";//字段类型(FieldType枚举以外的)
  protected final static String dataTypeColumn = "data_type";
  protected final static String isRequiredColumn = "isrequired";
  protected final static String isEditableColumn = "iseditable";
  protected final static String isNullableColumn = "isnullable";//是否允许为空
  protected final static String defaultValueColumn = "defaultvalue";
  protected final static String lengthColumn = "length";
  protected final static String precisionColumn = "precision";
  protected final static String scaleColumn = "scale";


  /**
   * 创建字段元数据表
   *
   * @param pgWorkspace
   * @param schemaName
   */
  public static void createMetaTable(PgWorkspace pgWorkspace, String schemaName) throws SQLException {
    // An existing table is left as it is, so this DDL runs only for a missing table.
    if (!pgWorkspace.tableExists(schemaName, tableName, false)) {
      // Checking the CREATE privilege first turns a missing grant into an SQLException with
      // SQLState 42501, the PostgreSQL insufficient_privilege code.
      if (!pgWorkspace.hasSchemaPrivilege(schemaName, "CREATE")) {
        throw new SQLException("permission denied for schema " + schemaName, "42501");
      }

      StringBuilder sb = new StringBuilder();
      // Column names here must equal the *Column constants, because every other method builds its
      // SQL from those constants. field_name is the only NOT NULL column and there is no key, so
      // duplicate class and field rows are not rejected by the table.
      sb.append("CREATE TABLE " + schemaName + "." + tableName + " (\n");
      sb.append("field_name character varying(64) NOT NULL,\n");
      sb.append("class_name character varying(128),\n");
      sb.append("alias_name character varying(255),\n");
      sb.append("field_type int4,\n");
      sb.append("data_type int4,\n");
      sb.append("isrequired bool,\n");
      sb.append("iseditable bool,\n");
      sb.append("isnullable bool,\n");
      sb.append("defaultvalue character varying(255),\n");
      sb.append("length int4,\n");
      sb.append("precision int2,\n");
      sb.append("scale int2)");
      String sqlCreate = sb.toString();
      pgWorkspace.excuteSql(sqlCreate);
      log.info(sqlCreate);
    }
	//添加索引
	try{
	  // The index checks run even when the table already existed, so an older table also gets the
	  // indexes.
	  String indexName = "idx_"+tableName;
	  if(!pgWorkspace.relationExists(schemaName, indexName)){
	    // This expression index matches the lower(class_name)=? predicate that every lookup,
	    // update and delete below uses.
	    String sql = String.format("CREATE INDEX %s ON %s.%s (lower(%s))",indexName,schemaName,tableName,classNameColumn);
	    pgWorkspace.excuteSql(sql);
      }
      indexName = "idx2_"+tableName;
      if(!pgWorkspace.relationExists(schemaName, indexName)){
        // Adds field_type after the lowered class name, matching lookups such as
        // queryShapeFieldName's class plus field_type filter.
        String sql = String.format("CREATE INDEX %s ON %s.%s (lower(%s),%s)",indexName,schemaName,tableName,classNameColumn,fieldTypeColumn);
        pgWorkspace.excuteSql(sql);
      }
    }catch (Exception ex){
	  // Index failures are only logged, so createMetaTable still returns normally once the table
	  // exists.
	  log.error("创建元数据字段索引失败："+ex.getMessage());
    }
  }



  /**
   * 写入字段信息
   *
   * @param pgWorkspace
   * @param className
   * @param field
   * @param shape
   */
  public static void insertField(PgWorkspace pgWorkspace, String className, IField field, boolean shape) {
    // The caller's field object is changed here: OID fields become non-nullable, and an empty
    // alias is replaced by the field name.
    int field_type = -1;
    int data_type = -1;
    // A null length is stored as 0.
    int length = field.getLength() == null ? 0 : field.getLength();

    // The OID test comes before the shape flag, so an OID field passed with shape=true is still
    // stored as OID. An OID is stored with Int data type and a fixed length of 32, whatever its
    // own length is.
    if (field.getFieldType() == FieldType.OID) {
      field_type = 4097;//OID字段
      data_type = FieldType.Int.getValue();
      length = 32;
      field.setNullable(false);
    } else if (shape) {
      field_type = 4098;//空间字段
      data_type = FieldType.Shape.getValue();
    } else {
      field_type = 12289;//普通字段
      data_type = field.getFieldType().getValue();
    }
    if (field.getAliasName() == null || field.getAliasName().length() == 0) {
      field.setAliasName(field.getName());
    }
    // MessageFormat only inserts the table and column names. The twelve placeholders are bound in
    // params order, which must follow the column order in {1}.
    String sql = MessageFormat.format("INSERT INTO {0} ({1}) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
        pgWorkspace.metaSchema+"."+tableName,
        fieldNameColumn + "," + classNameColumn + "," + aliasNameColumn + "," + fieldTypeColumn + "," + dataTypeColumn + "," + isRequiredColumn + "," + isEditableColumn + "," + isNullableColumn + "," + defaultValueColumn + "," + lengthColumn + "," + precisionColumn + "," + scaleColumn
    );
    List<Object> params = new ArrayList<>();
    // The name is stored trimmed. The update methods also trim the stored value, with
    // lower(trim(field_name)).
    params.add(field.getName().trim());
    params.add(className);
    params.add(field.getAliasName());
    params.add(field_type);
    params.add(data_type);
    // required is true for OID and spatial fields, and editable is false only for OID. For
    // example, a geometry field is written with required=true and editable=true.
    params.add(field.getFieldType() == FieldType.OID || shape);//required
    params.add(field.getFieldType() != FieldType.OID);//editable
    params.add(field.getNullable());
    params.add(field.getDefaultValue());
    params.add(length);
    // The precision column is written as 0.
    params.add(0);
    params.add(field.getScale());
    pgWorkspace.excuteSql(sql, params.toArray());

  }

  /**
   * 更新字段信息
   *
   * @param pgWorkspace
   * @param className
   * @param field
   * @param shape
   */
  public static void updateField(PgWorkspace pgWorkspace, String className, IField field, boolean shape) {
    // Uses the same kind classification as insertField. Unlike insertField, an OID keeps its own
    // length and its nullable flag is not forced. The isrequired and iseditable columns are not
    // updated, so they keep the values from insert.
    int field_type = -1;
    int data_type = -1;
    int length = field.getLength() == null ? 0 : field.getLength();

    if (field.getFieldType() == FieldType.OID) {
      field_type = 4097;//OID字段
      data_type = FieldType.Int.getValue();
    } else if (shape) {
      field_type = 4098;//空间字段
      data_type = FieldType.Shape.getValue();
    } else {
      field_type = 12289;//普通字段
      data_type = field.getFieldType().getValue();
    }
    if (field.getAliasName() == null || field.getAliasName().length() == 0) {
      field.setAliasName(field.getName());
    }
    // Matching on lower(class_name) and lower(trim(field_name)) finds rows whatever their case or
    // surrounding spaces. The last two parameters are lowered in Java to match.
    String sql = String.format("update %s set %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=? where lower(%s)=? and lower(trim(%s))=?", pgWorkspace.metaSchema+"."+tableName
        , aliasNameColumn, fieldTypeColumn, dataTypeColumn,
        isNullableColumn, defaultValueColumn, lengthColumn, precisionColumn, scaleColumn, classNameColumn, fieldNameColumn);

    List<Object> params = new ArrayList<>();
    params.add(field.getAliasName());
    params.add(field_type);
    params.add(data_type);
    params.add(field.getNullable());//nullable
    params.add(field.getDefaultValue());
    params.add(length);
    params.add(0);
    params.add(field.getScale());
    params.add(className.toLowerCase());
    params.add(field.getName().trim().toLowerCase());
    pgWorkspace.excuteSql(sql, params.toArray());

  }

  /**
   * Changes only alias_name and matches the row the same way updateField does. A name with no row
   * simply updates nothing, as far as this code goes.
   */
  public static void updateAliasName(PgWorkspace pgWorkspace, String className, String fieldName, String aliasName) {
    String sql = String.format("update %s set %s=? where lower(%s)=? and lower(trim(%s))=?", pgWorkspace.metaSchema+"."+tableName
        , aliasNameColumn, classNameColumn, fieldNameColumn);
    List<Object> params = new ArrayList<>();
    params.add(aliasName);
    params.add(className.toLowerCase());
    params.add(fieldName.trim().toLowerCase());
    pgWorkspace.excuteSql(sql, params.toArray());
  }
  /**
   * field_name is lowered but not trimmed here, unlike in the update methods. The method returns
   * true whenever excuteSql returns, without looking at the deleted-row count.
   */
  public static boolean deleteField(PgWorkspace pgWorkspace, String className, String fieldName) {
    String sql = String.format("delete from %s where lower(%s)=? and lower(%s)=?", pgWorkspace.metaSchema+"."+tableName, classNameColumn, fieldNameColumn);
    pgWorkspace.excuteSql(sql, className.toLowerCase(), fieldName.toLowerCase());
    return true;
  }

  /**
   * Removes every field row of the class in one statement.
   */
  public static void deleteClassFields(PgWorkspace pgWorkspace, String className) {
    String sql = String.format("delete from %s where lower(%s)=?", pgWorkspace.metaSchema+"."+tableName, classNameColumn);
    pgWorkspace.excuteSql(sql, className.toLowerCase());

  }

  /**
   * 读取要素类字段信息记录
   *
   * @param pgWorkspace
   * @param className
   * @return
   */
  protected static List<IField> queryFields(PgWorkspace pgWorkspace, String className) {
    // The statement and result set opened below are released in the finally block through
    // closeObject.
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    List<IField> fields = new ArrayList<>();
    try {
      String sql = MessageFormat.format("select * from {0} where lower({1})=?",
          pgWorkspace.metaSchema+"."+tableName,
          classNameColumn);
      String lowerClassName = className.toLowerCase();
      pstmt = pgWorkspace.getConnection().prepareStatement(sql);
      pstmt.setString(1, lowerClassName);
      rs = pstmt.executeQuery();
      Field field = null;
      // Counts the OID fields already placed at the front of the list. It sets the insertion point
      // for OID and Shape fields.
      int oidAdd=0;
      while (rs.next()) {
        String string_field_name = rs.getString(fieldNameColumn);
        // Rows whose field_name is null or empty are skipped.
        if (string_field_name != null && string_field_name.length() != 0) {
          string_field_name=string_field_name.trim();
          String alias_field_name = rs.getString(aliasNameColumn);
          int field_type = rs.getInt(fieldTypeColumn);
          int data_type = rs.getInt(dataTypeColumn);
          boolean isrequired = rs.getBoolean(isRequiredColumn);
          boolean iseditable = rs.getBoolean(isEditableColumn);
          boolean isnullable = rs.getBoolean(isNullableColumn);
          String defaultvalue = rs.getString(defaultValueColumn);
          int length = rs.getInt(lengthColumn);
          int precision = rs.getInt(precisionColumn);
          // getObject keeps a SQL NULL scale as null, where getInt would give 0.
          Integer scale =   (Integer) rs.getObject(scaleColumn);
          if (alias_field_name == null || alias_field_name.trim().length() == 0) {
            alias_field_name = string_field_name;
          }
          // 4098 builds a GeometryField and 12290 forces String. Any other code, 12289 included,
          // takes its FieldType from data_type.
          if (field_type == 4097) {
            field = new Field();
            field.setFieldType(FieldType.OID);
          } else if (field_type == 4098) {
            field = new GeometryField();
            field.setFieldType(FieldType.Shape);
          } else if (field_type == 12290) {
            field = new Field();
            field.setFieldType(FieldType.String);
          } else {
            field = new Field();
            field.setFieldType(FieldType.getByValue(data_type));
          }
          field.setName(string_field_name);
          field.setAliasName(alias_field_name);
          field.setLength(length);
          field.setScale(scale);
          field.setDefaultValue(defaultvalue);
          field.setNullable(isnullable);
          //OID字段排在最前，空间字段紧随其后
          if(field.getFieldType()==FieldType.OID){
            // Each OID goes to index oidAdd, which then moves one step, so the OIDs stay first in
            // the order they were read.
            fields.add(oidAdd,field);
            oidAdd++;
          }else if(field.getFieldType()==FieldType.Shape){
            // A Shape field goes to oidAdd without moving it, so it lands right after the OIDs.
            // For rows read as [a, Shape, OID], the list grows to [a], then [Shape, a], then [OID,
            // Shape, a].
            fields.add(oidAdd,field);
          }else {
            fields.add(field);
          }
          // Float, Double and Decimal fields keep their scale unless the length is 53 or 24 and
          // the scale is 0. For example, Double with length 53 and scale 0 ends with scale null,
          // while length 10 and scale 2 keeps 2. The continue skips the clearing below.
          if (field.getFieldType()==FieldType.Float||field.getFieldType()==FieldType.Double||field.getFieldType()==FieldType.Decimal){
            //长度为53或24且精度为0时不保留精度
            if(field.getLength()==53 || field.getLength()==24){
              if(scale != null && scale.equals(0)){
                field.setScale(null);
              }
            }
            continue;
          }
          // Every other type ends with a null scale.
          field.setScale(null);//非浮点类型不保留精度
        }
      }
    } catch (Exception ex) {
      log.error(className + " 读取字段元数据表异常", ex);
      // Any failure is logged and rethrown as an unchecked IllegalStateException, and the partly
      // built list is discarded.
      throw new IllegalStateException(className + " 读取字段元数据表异常", ex);
    } finally {
      pgWorkspace.closeObject(rs);
      pgWorkspace.closeObject(pstmt);
    }
    return fields;
  }

  /**
   * 查询空间字段
   *
   * @param pgWorkspace
   * @param className
   * @return
   */
  protected static String queryShapeFieldName(PgWorkspace pgWorkspace, String className) {
    // Builds a literal instead of a bound parameter, doubling single quotes so a name like O'Neil
    // stays inside the string. The filter keeps only field_type 4098 rows, and the method returns
    // null when queryScalar yields nothing.
    Object obj = pgWorkspace.queryScalar(
        String.format("select * from %s where lower(%s)='%s' and %s=%s", pgWorkspace.metaSchema+"."+tableName,
            classNameColumn, className.toLowerCase().replace("'", "''"), fieldTypeColumn,
            4098));
    return obj == null ? null : obj.toString();
  }

}
