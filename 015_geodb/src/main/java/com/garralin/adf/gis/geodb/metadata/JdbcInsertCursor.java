/*
 * Builds one parameterized INSERT statement for a table or feature class up front, then runs it
 * once per row passed to insertRow, with geometry bound as WKB through ST_GeomFromWKB using the
 * layer's SRID. Before building it, the constructor asks information_schema whether the object-id
 * column is filled by a nextval default; if so, that column is left out of the INSERT and its
 * generated value is read back into the row after each insert. A zero-row SELECT over the same
 * column list records each column's JDBC type code, and convertValue uses those codes to coerce
 * loosely typed values such as strings, numbers and java.time objects before binding. Column order
 * is shared state: insertSqlFormat, columnTypes and the values list built per insert must all
 * follow table.getFields() with the same skip rule. The read, update and delete methods return
 * null or false.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * Implements both the row and the feature cursor interfaces so insertFeature can share insertRow;
 * one instance takes a connection from the workspace at construction and reuses it for every
 * insert.
 */
public class JdbcInsertCursor implements ICursor, IFeatureCursor {
    protected final static org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(JdbcInsertCursor.class);

    /**
     * Taken from the workspace once in the constructor; every prepared statement in insertRow runs
     * on it, and nothing in this class closes it.
     */
    protected Connection connection;

    protected JdbcWorkspace workspace;

    protected ITable table;

    //only for geometry field
    protected IFeatureClass featureClass;

    //only for geometry field
    protected int srid = 0;


    protected IFields fields;

    /**
     * Built once; placeholder i corresponds to index i-1 of columnTypes and of the values list
     * built in insertRow.
     */
    protected String insertSqlFormat;

    /**
     * JDBC java.sql.Types codes, one per placeholder in insertSqlFormat order, read from result
     * set metadata; insertRow indexes it with its own running cursor.
     */
    protected List<Integer> columnTypes = null;

    /**
     * Out-parameters filled by loadOidInfo: whether this cursor must supply the object-id value
     * and, if so, its mapped field type; false means the id column is left out of the INSERT.
     */
    private RefObject<Boolean> oidInsertable = new RefObject<>(false);
    private RefObject<FieldType> oidFieldType = new RefObject<>(FieldType.Unknown);

    /**
     * SneakyThrows lets SQLExceptions from the metadata query escape without a throws clause;
     * loadOidInfo must run before the column loop because the loop reads oidInsertable.
     */
    @SneakyThrows
    protected JdbcInsertCursor(JdbcWorkspace workspace, ITable table) {
        this.workspace = workspace;
        this.connection = workspace.getConnection();
        this.table = table;
        if (table instanceof IFeatureClass) {
            this.featureClass = (IFeatureClass) table;
            if (this.featureClass.getSpatialReferenceSystem() != null) {
                this.srid = this.featureClass.getSpatialReferenceSystem().getSrid();
            }
        }

        loadOidInfo(this.oidInsertable, this.oidFieldType, workspace, table);

        this.fields = table.getFields();

        List<String> columnNames = new ArrayList<>();
        List<String> placeHolders = new ArrayList<>();

        for (IField field : table.getFields()) {
            String name = field.getName();
            // A non-empty physical name is double-quoted so the database keeps its exact case;
            // otherwise the logical name is used unquoted.
            if (field.getPhysicalName() != null && !field.getPhysicalName().isEmpty()) {
                name = '"' + field.getPhysicalName() + '"';
            }

            // Example: with OBJECTID backed by nextval, a NAME field and a SHAPE field on SRID
            // 4326, the statement becomes INSERT INTO <quoted table> (NAME,SHAPE) VALUES
            // (?,ST_GeomFromWKB(?,4326)) and the database fills OBJECTID.
            if (field.getName().equalsIgnoreCase(table.getOidFieldName())) {
                if (oidInsertable.get()) {
                    columnNames.add(name);
                    placeHolders.add("?");
                }
            } else if (featureClass != null && field.getName().equalsIgnoreCase(featureClass.getShapeFieldName())) {
                columnNames.add(name);
                // The shape column binds WKB bytes; srid stays 0 when the feature class has no
                // spatial reference system.
                placeHolders.add(String.format("ST_GeomFromWKB(?,%d)", this.srid));
            } else {
                columnNames.add(name);
                placeHolders.add("?");

            }
        }
        QualifiedName qualifiedName = new QualifiedName(table);
        String tableName = qualifiedName.getQuotedName();
        insertSqlFormat = String.format("INSERT INTO %s (%s) VALUES (%s)", tableName, String.join(",", columnNames), String.join(",", placeHolders));
        logger.info("insert sql:\n" + insertSqlFormat);
        columnTypes = new ArrayList<>();
        // Selecting the same column list with LIMIT 0 returns no rows but yields metadata in
        // exactly the placeholder order, so columnTypes lines up with the bound values.
        try (Statement stmt = connection.createStatement(
                ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY)) {

            // 无数据查询获取元数据
            String sql = String.format("SELECT %s FROM %s LIMIT 0",
                    String.join(",", columnNames),
                    tableName);
            try (ResultSet rs = stmt.executeQuery(sql)) {
                ResultSetMetaData metaData = rs.getMetaData();
                int columnCount = metaData.getColumnCount();

                for (int i = 1; i <= columnCount; i++) {
                    String columnName = metaData.getColumnName(i);
                    int columnJavaType = metaData.getColumnType(i);
                    columnTypes.add(columnJavaType);
                }
            }
        }
    }


    @Override
    public ITable getTable() {
        return table;
    }

    @Override
    public IFields getFields() {
        return fields;
    }

    @Override
    public IFeature nextFeature() {
        return null;
    }

    @Override
    public IRow nextRow() {
        return null;
    }

    @Override
    public void release() {

    }


    /**
     * Walks the fields with the same skip rule as the constructor so cursor and values stay
     * aligned with the placeholders; an excluded object-id column consumes no slot.
     */
    @Override
    @SneakyThrows
    public boolean insertRow(IRow buffer) {
        //有id则和数据库一样自动生成
        List<Object> values = new ArrayList<>();
        int cursor = 0;
        for (IField field : table.getFields()) {
            if (field.getName().equalsIgnoreCase(table.getOidFieldName())) {
                if (this.oidInsertable.get()) {
                    // A string-typed id with no value gets random UUID text; every other
                    // insertable id goes through convertValue and may be bound as null.
                    if (this.oidFieldType.get() == FieldType.String) {
                        if (buffer.getValue(field.getName()) == null) {
                            values.add(java.util.UUID.randomUUID().toString());
                        } else {
                            values.add(convertValue(columnTypes.get(cursor), buffer.getValue(field.getName())));
                        }
                    } else {
                        values.add(convertValue(columnTypes.get(cursor), buffer.getValue(field.getName())));
                    }
                    cursor++;
                }
            } else if (featureClass != null && field.getName().equalsIgnoreCase(featureClass.getShapeFieldName())) {
                // The shape value is cast to IGeometry, matched to the layer's coordinate
                // dimension, then encoded as WKB for ST_GeomFromWKB.
                IGeometry geometry = (IGeometry) buffer.getValue(field.getName());
                if (geometry == null) {
                    values.add(null);
                } else {
                    IGeometry adjustedGeometry = adjustGeometry(this.featureClass, geometry);
                    if (adjustedGeometry == null) {
                        values.add(null);
                    } else {
                        values.add(adjustedGeometry.toWkb());
                    }
                }
                cursor++;
            } else {
                values.add(convertValue(columnTypes.get(cursor), buffer.getValue(field.getName())));
                cursor++;
            }
        }

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (table.getOidFieldName() != null && table.getOidFieldName().length() > 0) {
                // Naming the object-id column asks the driver to return it as a generated key, so
                // a sequence-assigned id can be copied back into the buffer.
                stmt = connection.prepareStatement(insertSqlFormat, new String[]{table.getOidFieldName()});
            } else {
                stmt = connection.prepareStatement(insertSqlFormat);
            }

            for (int i = 0; i < values.size(); i++) {
                if (values.get(i) == null) {
                    // Nulls are bound with Types.NULL rather than the column's own type; non-null
                    // values go through setObject, leaving final typing to the driver.
                    stmt.setNull(i + 1, Types.NULL);
                } else {
                    stmt.setObject(i + 1, values.get(i));
                }
            }


            stmt.executeUpdate();

            // Only the first column of the first generated-key row is read.
            rs = stmt.getGeneratedKeys();
            // 获取自增ID
            if (rs.next()) {
                // 将ID设置到 buffer 对象中
                if (table.getOidFieldName() != null && table.getOidFieldName().length() > 0) {
                    // This updates the caller's buffer, so after return it carries the id the
                    // database stored.
                    buffer.setObjectId(rs.getObject(1));
                }
            }
        } catch (Exception e) {
            // Logs the SQL text and the bound values, then rethrows; the finally block closes the
            // result set and statement through the workspace either way.
            logger.error(String.format("执行sql异常：%s\n%s", insertSqlFormat, values));
            throw e;
        } finally {
            this.workspace.closeObject(rs);
            this.workspace.closeObject(stmt);
        }

        // Reached only when executeUpdate did not throw; the affected row count is not checked.
        return true;
    }

    @Override
    public boolean updateRow(IRow buffer) {
        return false;
    }

    @Override
    public boolean deleteRow() {
        return false;
    }

    @Override
    public boolean insertFeature(IFeature buffer) {
        // Features take the same path; the shape field is recognised by its name, not by the
        // buffer's type.
        return insertRow(buffer);
    }

    @Override
    public boolean updateFeature(IFeature buffer) {
        return false;
    }

    @Override
    public boolean deleteFeature() {
        return false;
    }


    /**
     * Resets insertOidValue to false first, so an early return, a missing information_schema row
     * or a caught exception leaves the id to the database. A default beginning with nextval means
     * sequence-filled and stays excluded; any other matched column, including one without a
     * default, must be supplied, and its data_type is mapped through PgWorkspace.
     */
    public static void loadOidInfo(RefObject<Boolean> insertOidValue, RefObject<FieldType> oidFieldType, JdbcWorkspace workspace, ITable table) {
        try {
            insertOidValue.set(false);

            if (table.getOidFieldName() == null || table.getOidFieldName().trim().length() == 0) {
                return;
            }

            if (table.getOidFieldName() != null) {
                QualifiedName qualifiedName = new QualifiedName(table);
                // Schema and table names are compared as stored, while the column name is
                // lowercased on both sides, so a mixed-case id field name still matches.
                Map<String, Object> oidColumn = workspace.queryOne(
                        "select column_default,data_type from information_schema.columns col where col.table_schema=? and col.table_name=? and lower(col.column_name)=?",
                        qualifiedName.schemaName,
                        qualifiedName.objectName,
                        table.getOidFieldName().toLowerCase());

                if (oidColumn != null) {
                    if (oidColumn.get("column_default") != null && oidColumn.get("column_default").toString().toLowerCase().startsWith("nextval")) {
                        insertOidValue.set(false);
                    } else {
                        insertOidValue.set(true);

                        String dataType = oidColumn.get("data_type").toString();
                        // If the workspace is not a PgWorkspace the cast throws, and the catch
                        // below turns the flag back to false while oidFieldType keeps its earlier
                        // value.
                        oidFieldType.set(((PgWorkspace) workspace).toFieldType(dataType));
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("主键字段信息读取异常", ex);
            insertOidValue.set(false);
        }
    }

    /**
     * Returns the very instance it received, after calling changeDimension on it when its
     * coordinate type differs from the feature class's.
     */
    public static IGeometry adjustGeometry(IFeatureClass featureClass, IGeometry geometry) {
        if (geometry == null) {
            return null;
        }

        //坐标维度
        if (geometry.getCoordinateType() != featureClass.getCoordinateType()) {
            geometry.changeDimension(featureClass.getCoordinateType());
        }
        return geometry;
    }


    // 动态类型转换方法
    protected static Object convertValue(int colType, Object value) throws ParseException{
        // 处理空值
        if (value == null) {
            return null;
        }

        switch (colType) {
            case Types.BIT:
            case Types.BOOLEAN: {
                if (value instanceof Boolean) return value;
                // Numbers are truncated before the zero test: 2 gives true, but 0.5 has intValue 0
                // and gives false.
                if (value instanceof Number) return ((Number) value).intValue() != 0;
                String str = value.toString().trim().toLowerCase();
                if ("true".equals(str)) return true;
                if ("false".equals(str)) return false;
                if ("1".equals(str)) return true;
                if ("0".equals(str)) return false;
                // Any other text, for example yes, yields false.
                return Boolean.parseBoolean(str);
            }
            case Types.TINYINT: {
                if (value instanceof Number) return value;
                if (value instanceof String) {
                    String str = (String) value;
                    if (str.isEmpty()) return null;
                    // Byte range is -128 to 127, so text such as 200 throws NumberFormatException.
                    return Byte.parseByte(value.toString());
                }
                return value;
            }

            case Types.SMALLINT: {
                if (value instanceof Number) return value;
                if (value instanceof String) {
                    String str = (String) value;
                    if (str.isEmpty()) return null;
                    return Short.valueOf(str);
                }
                return value;
            }

            case Types.INTEGER: {
                if (value instanceof Number) return value;
                if (value instanceof String) {
                    String str = (String) value;
                    if (str.isEmpty()) return null;
                    return Integer.valueOf(str);
                }
                return value;
            }

            case Types.BIGINT: {
                if (value instanceof Number) return value;
                if (value instanceof String) {
                    String str = (String) value;
                    if (str.isEmpty()) return null;
                    return Long.valueOf(str);
                }
                return value;
            }

            case Types.REAL: {
                if (value instanceof Number) return value;
                if (value instanceof String) {
                    String str = (String) value;
                    if (str.isEmpty()) return null;
                    return Float.valueOf(str);
                }
                return value;
            }

            case Types.FLOAT:
            case Types.DOUBLE: {
                if (value instanceof Number) return value;
                if (value instanceof String) {
                    String str = (String) value;
                    if (str.isEmpty()) return null;
                    return Double.valueOf(str);
                }
                return value;
            }

            case Types.DECIMAL:
            case Types.NUMERIC: {
                if (value instanceof Number) return value;
                if (value instanceof String) {
                    String str = (String) value;
                    if (str.isEmpty()) return null;
                    return new BigDecimal(str);
                }
                return value;
            }

            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB: {
                // Any object is stored as its toString text.
                return value.toString();
            }

            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY: {
                if (value instanceof Blob) return value;
                if (value instanceof byte[]) return value;
                // Other values are stored as the UTF-8 bytes of their text.
                return value.toString().getBytes(StandardCharsets.UTF_8);
            }

            case Types.DATE: {
                return toSqlDate(value);
            }

            case Types.TIME: {
                return toSqlTime(value);
            }

            case Types.TIME_WITH_TIMEZONE: {
                return toOffsetTime(value);
            }

            case Types.TIMESTAMP: {
                return toSqlTimestamp(value);
            }

            case Types.TIMESTAMP_WITH_TIMEZONE: {
                return toOffsetDateTime(value);
            }
            default: {
                return value;
            }
        }
    }

    // 辅助方法：转换为SQL日期
    private static java.sql.Date toSqlDate(Object value) throws ParseException{
        // Typed inputs are handled first, with Numbers read as epoch milliseconds. Text is then
        // tried as ISO yyyy-MM-dd, then each dateFormats pattern in order, then as epoch
        // milliseconds, and a ParseException follows when all fail. Past the typed checks the
        // value is cast to String.
        if (value instanceof java.sql.Date) return (java.sql.Date) value;
        if (value instanceof Timestamp) return new java.sql.Date(((Timestamp) value).getTime());
        if (value instanceof java.util.Date) return new java.sql.Date(((java.util.Date) value).getTime());
        if (value instanceof java.time.LocalDate) return java.sql.Date.valueOf((java.time.LocalDate) value);
        if (value instanceof java.time.LocalDateTime) return java.sql.Date.valueOf(((java.time.LocalDateTime) value).toLocalDate());
        if (value instanceof java.time.Instant) return new java.sql.Date(((java.time.Instant) value).toEpochMilli());
        if (value instanceof Number) return new java.sql.Date(((Number) value).longValue());

        String str = (String) value;
        if (str.isEmpty()) return null;

        try {
            return java.sql.Date.valueOf(java.time.LocalDate.parse(value.toString()));
        } catch (DateTimeParseException e) {
            // 尝试其他日期格式。支持的日期格式。
            for (SimpleDateFormat format : dateFormats) {
                try {
                    // The format objects are shared static instances and SimpleDateFormat keeps
                    // mutable state while parsing, so each is locked while in use.
                    synchronized (format) {
                        return new java.sql.Date(format.parse(value.toString()).getTime());
                    }
                } catch (ParseException pe) {
                    // 尝试下一个格式
                }
            }
            // 尝试时间戳格式
            try {
                long timestamp = Long.parseLong(value.toString());
                return new java.sql.Date(timestamp);
            } catch (NumberFormatException nfe) {
                throw new ParseException("无法解析为日期: " + value, 0);
            }
        }
    }

    // 日期解析格式列表
    static List<SimpleDateFormat> dateFormats = new ArrayList<>();
    static {
        // 添加常用日期格式
        String[] patterns = {
                "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd",
                "MM/dd/yyyy HH:mm:ss",
                "MM/dd/yyyy",
                "yyyyMMdd",
                "yyyy MM dd",
                "yyyy年MM月dd日"
        };

        // Patterns with a time part come before their date-only forms because
        // DateFormat.parse(String) may stop before the end of the text: yyyy/MM/dd tried first
        // would accept a value with a trailing time and silently drop the time.
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them over, so the loop moves on to the next pattern.
            format.setLenient(false);
            dateFormats.add(format);
        }
    }

    // 辅助方法：转换为SQL时间
    private static java.sql.Time toSqlTime(Object value) throws ParseException{
        // Accepts Time, Date subtypes, LocalTime or epoch milliseconds; text must match the
        // hh:mm:ss form of Time.valueOf, otherwise it is tried as epoch milliseconds before a
        // ParseException. No dateFormats pattern is used here.
        if (value instanceof java.sql.Time) return (java.sql.Time) value;
        if (value instanceof Timestamp) return new java.sql.Time(((Timestamp) value).getTime());
        if (value instanceof java.util.Date) return new java.sql.Time(((java.util.Date) value).getTime());
        if (value instanceof java.time.LocalTime) return java.sql.Time.valueOf((java.time.LocalTime) value);
        if (value instanceof Number) return new java.sql.Time(((Number) value).longValue());

        String str = (String) value;
        if (str.isEmpty()) return null;

        try {
            return java.sql.Time.valueOf(value.toString());
        } catch (IllegalArgumentException e) {
            // 尝试时间戳格式
            try {
                long timestamp = Long.parseLong(value.toString());
                return new java.sql.Time(timestamp);
            } catch (NumberFormatException nfe) {
                throw new ParseException("无法解析为时间: " + value, 0);
            }
        }
    }

    // 辅助方法：转换为带时区时间
    private static Object toOffsetTime(Object value) {
        // ISO text with an offset, such as 10:15:30+01:00, parses directly; text without one, such
        // as 10:15:30, is placed at UTC; anything else, including non-String objects, is returned
        // unchanged for the driver to handle.
        if (value instanceof java.time.OffsetTime) return value;
        if (value instanceof String) {
            String str = (String) value;
            if (str.isEmpty()) return null;
            try {
                return java.time.OffsetTime.parse(str);
            } catch (DateTimeParseException e) {
                // 尝试LocalTime并添加默认偏移
                try {
                    java.time.LocalTime time = java.time.LocalTime.parse(str);
                    return time.atOffset(ZoneOffset.UTC);
                } catch (DateTimeParseException ex) {
                    // 返回原始值让数据库处理
                    return value;
                }
            }
        }
        return value;
    }

    // 辅助方法：转换为SQL时间戳
    private static Timestamp toSqlTimestamp(Object value) throws ParseException {
        // Offset and zoned inputs become Timestamps through their Instant, and Numbers are epoch
        // milliseconds. Text tries ISO local date-time with a T separator, then dateFormats in
        // order, where a date-only pattern gives midnight in the JVM default zone, then epoch
        // milliseconds.
        if (value instanceof Timestamp) return (Timestamp) value;
        if (value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime());
        if (value instanceof java.time.LocalDateTime) return Timestamp.valueOf((java.time.LocalDateTime) value);
        if (value instanceof java.time.Instant) return Timestamp.from((java.time.Instant) value);
        if (value instanceof java.time.OffsetDateTime) return Timestamp.from(((java.time.OffsetDateTime) value).toInstant());
        if (value instanceof java.time.ZonedDateTime) return Timestamp.from(((java.time.ZonedDateTime) value).toInstant());
        if (value instanceof Number) return new Timestamp(((Number) value).longValue());

        String str = (String) value;
        if (str.isEmpty()) return null;

        try {
            return java.sql.Timestamp.valueOf(java.time.LocalDateTime.parse(value.toString()));
        } catch (DateTimeParseException e) {
            // 尝试其他日期时间格式
            for (SimpleDateFormat format : dateFormats) {
                try {
                    synchronized (format) {
                        return new Timestamp(format.parse(value.toString()).getTime());
                    }
                } catch (ParseException pe) {
                    // 尝试下一个格式
                }
            }
            // 尝试时间戳格式
            try {
                long timestamp = Long.parseLong(value.toString());
                return new Timestamp(timestamp);
            } catch (NumberFormatException nfe) {
                throw new ParseException("无法解析为时间戳: " + value, 0);
            }
        }
    }

    // 辅助方法：转换为带时区时间戳
    private static Object toOffsetDateTime(Object value) {
        // Text is tried as OffsetDateTime, then ZonedDateTime, then local date-time attached to
        // the JVM default zone, which returns a ZonedDateTime rather than an OffsetDateTime.
        // Unparsable text and other object types pass through unchanged.
        if (value instanceof java.time.OffsetDateTime) return value;
        if (value instanceof java.time.ZonedDateTime) return value;
        if (value instanceof String) {
            String str = (String) value;
            if (str.isEmpty()) return null;
            try {
                return java.time.OffsetDateTime.parse(str);
            } catch (DateTimeParseException e) {
                try {
                    return java.time.ZonedDateTime.parse(str);
                } catch (DateTimeParseException ex) {
                    // 尝试LocalDateTime并添加默认时区
                    try {
                        java.time.LocalDateTime dt = java.time.LocalDateTime.parse(str);
                        return dt.atZone(ZoneId.systemDefault());
                    } catch (DateTimeParseException exc) {
                        // 返回原始值让数据库处理
                        return value;
                    }
                }
            }
        }
        return value;
    }
}
