/*
 * Buffers rows as PostgreSQL COPY text-format lines and bulk loads them with CopyManager. The
 * constructor unwraps the workspace connection to the raw driver connection, reads the srid and
 * oid rules, and builds the COPY statement once. insertRow then appends one tab-separated line per
 * row and flushes whenever the buffer reaches the threshold; release sends whatever remains. The
 * column list and each line's values follow the same field order and the same oid rule, so the two
 * must stay in step. The cursor only writes: reads return null, and update or delete report false.
 */
package com.garralin.adf.gis.geodb.postgresql;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.util.HexStrUtil;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.metadata.JdbcInsertCursor;
import com.garralin.adf.gis.geodb.metadata.QualifiedName;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import lombok.SneakyThrows;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PG copy 批量插入
 */
public class PgInsertCursorBatch implements ICursor, IFeatureCursor {
    protected final Logger logger = LoggerFactory.getLogger(this.getClass());
    /**
     * One SimpleDateFormat per cursor, used by appendValue for Date values, including
     * milliseconds.
     */
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    protected Connection connection;
    protected JdbcWorkspace workspace;
    protected ITable table;
    protected IFeatureClass featureClass;
    protected IFields fields;
    /**
     * Stays 0 for plain tables and for feature classes without a spatial reference. It is passed
     * to toEWkb for every geometry.
     */
    protected int srid = 0;
    /**
     * Holds the complete COPY ... from STDIN statement. It is built once in the constructor and
     * reused by every flush.
     */
    protected String insertSqlFormat;
    protected StringBuilder stringBuilder;
    /**
     * 50 MiB is 52,428,800 chars. insertRow flushes as soon as the buffer length reaches this
     * after appending a row.
     */
    private static final int FLUSH_THRESHOLD = 50 * 1024 * 1024;
    /**
     * The initial capacity of 62,914,560 chars leaves 10 MiB above the flush threshold. The row
     * that crosses the threshold can therefore usually be appended without the builder growing.
     */
    private static final int BUFFER_SIZE = 60 * 1024 * 1024;
    /**
     * Both values are filled by JdbcInsertCursor.loadOidInfo in the constructor. They decide
     * whether the oid column is written and which type formats its values.
     */
    private RefObject<Boolean> keepOid = new RefObject<>(false);
    private RefObject<FieldType> oidFieldType = new RefObject<>(FieldType.Unknown);

    public PgInsertCursorBatch(JdbcWorkspace workspace, ITable table) {
        this.workspace = workspace;
        // The cast in flush needs the driver's own BaseConnection. So a Druid pooled connection is
        // unwrapped, and a ConnectionProxy inside it is unwrapped further to its raw object.
        if (workspace.getConnection() instanceof DruidPooledConnection) {
            Connection conn = ((DruidPooledConnection) workspace.getConnection()).getConnection();
            if (conn instanceof ConnectionProxy) {
                this.connection = ((ConnectionProxy) conn).getRawObject();
            } else {
                this.connection = conn;
            }
        } else {
            this.connection = workspace.getConnection();
        }
        this.table = table;
        if (table instanceof IFeatureClass) {
            this.featureClass = (IFeatureClass) table;
            if (featureClass.getSpatialReferenceSystem() != null) {
                srid = featureClass.getSpatialReferenceSystem().getSrid();
            }
        }
        JdbcInsertCursor.loadOidInfo(keepOid, oidFieldType, workspace, table);
        this.fields = table.getFields();

        List<String> insertFields = new ArrayList<>();
        for (IField field : fields) {
            String fieldName = field.getName();
            // A non-empty physical name is double-quoted, which keeps its case. The logical name
            // is used unquoted, so PostgreSQL folds it to lower case.
            if (field.getPhysicalName() != null && !field.getPhysicalName().isEmpty()
            ) {
                fieldName = "\"" + field.getPhysicalName() + "\"";
            }
            // The oid column is listed only when keepOid is set. The comparison ignores case, so a
            // field "OBJECTID" matches an oid name "objectid".
            if (field.getName().equalsIgnoreCase(table.getOidFieldName())) {
                if (keepOid.get()) {
                    insertFields.add(fieldName);
                }
            } else {
                insertFields.add(fieldName);
            }
        }
        // A table whose only field is a skipped oid leaves nothing to copy, so construction fails.
        if (insertFields.size() == 0) {
            throw new RuntimeException("insert fields is empty.");
        }
        String tableName = new QualifiedName(table).getQuotedName();
        // For example, fields OBJECTID, NAME and SHAPE, with OBJECTID as the oid, keepOid false
        // and no physical names, give COPY <quoted table> (NAME,SHAPE) from STDIN.
        this.insertSqlFormat = String.format("COPY %s (%s) from STDIN", tableName, String.join(",", insertFields));
        this.stringBuilder = new StringBuilder(BUFFER_SIZE);
        logger.info("insert sql:\n" + insertSqlFormat);
    }

    @Override
    public ITable getTable() {
        return table;
    }

    @Override
    public IFields getFields() {
        return this.fields;
    }

    @Override
    public IFeature nextFeature() {
        // Always null, as is nextRow: this cursor has nothing to read.
        return null;
    }

    @Override
    public IRow nextRow() {
        return null;
    }

    @Override
    public void release() {
        // Remaining rows are sent before the buffer is dropped. The finally block nulls it even if
        // that flush throws, so insertRow must not be called after release.
        try {
            if (stringBuilder != null
                    && stringBuilder.length() > 0
            ) {
                flush();
            }
        } finally {
            stringBuilder = null;
        }
    }

    @Override
    public boolean insertRow(IRow row) {
        // appendCount puts a tab before every written value except the first. This matters when a
        // skipped oid is field 0 and the first value written comes from a later field.
        int appendCount = 0;
        for (int i = 0; i < fields.getFieldCount(); i++) {
            IField field = fields.getField(i);
            if (field.getName().equalsIgnoreCase(table.getOidFieldName())) {
                if (keepOid.get()) {
                    if (appendCount > 0) {
                        stringBuilder.append("\t");
                    }
                    // A string oid with no value gets a random UUID in its dashed 36-character
                    // form. A non-null string oid, or an oid of any other type, is formatted by
                    // appendValue using the oid type from loadOidInfo rather than the field's own
                    // type.
                    if (oidFieldType.get() == FieldType.String) {
                        //字符串的oid，没值就自动生成，UUID带-
                        if (row.getValue(i) == null) {
                            stringBuilder.append(UUID.randomUUID());
                        } else {
                            appendValue(stringBuilder, oidFieldType.get(), row.getValue(i));
                        }
                    } else {
                        appendValue(stringBuilder, oidFieldType.get(), row.getValue(i));
                    }
                    appendCount++;
                }
            } else {
                if (appendCount > 0) {
                    stringBuilder.append("\t");
                }
                appendValue(stringBuilder, field.getFieldType(), row.getValue(i));
                appendCount++;
            }
        }
        // Each row ends with CRLF. For NAME holding a, tab, b and a geometry, with the oid
        // skipped, the line is a\tb escaped, then a tab, the hex EWKB and CRLF.
        stringBuilder.append("\r\n");
        //超过阈值保存数据
        if (stringBuilder.length() >= FLUSH_THRESHOLD) {
            flush();
        }
        return true;
    }

    @Override
    public boolean updateRow(IRow row) {
        // Updates and deletes are unsupported here, and their methods always return false.
        return false;
    }

    @Override
    public boolean deleteRow() {
        return false;
    }

    @Override
    public boolean insertFeature(IFeature feature) {
        // Features are written like rows; the geometry is carried as the value of the Shape field.
        return insertRow(feature);
    }

    @Override
    public boolean updateFeature(IFeature feature) {
        return false;
    }

    @Override
    public boolean deleteFeature() {
        return false;
    }

    @SneakyThrows
    public boolean flush() {
        // 使用StringBuilderReader读取StringBuilder内容
        CopyManager copyManager = new CopyManager((BaseConnection) connection);
        try (Reader reader = new StringBuilderReader(stringBuilder)) {
            long copyCount = copyManager.copyIn(insertSqlFormat, reader);
            logger.debug(table.getFullName() + " copy总数：" + copyCount);
        } catch (Exception e) {
            throw e;
        } finally {
            // The buffer is cleared in finally, so the rows of a failed COPY are discarded rather
            // than retried by the next flush.
            stringBuilder.setLength(0);
        }
        return true;
    }

    @SneakyThrows
    private void appendValue(StringBuilder builder, FieldType fieldType, Object val) {
        if (val == null) {
            // \N is the COPY text-format marker for NULL.
            builder.append("\\N");
        } else {
            switch (fieldType) {
                case Int:
                case Short:
                case Long:
                case Float:
                case Decimal:
                case Double:
                    //数值0长度转为null
                    if (val instanceof String && ((String) val).isEmpty()) {
                        builder.append("\\N");
                    } else {
                        builder.append(val);
                    }
                    break;
                case String:
                case Text:
                case Byte:
                    // Text is escaped so that tabs, line breaks and backslashes inside values
                    // don't split columns or rows.
                    appendEscaped(builder, val.toString());
                    break;
                case DateTime:
                    // Date objects are formatted with the cursor's pattern. Non-empty strings and
                    // other objects are written unchanged for the server to parse.
                    if (val instanceof Date) {
                        builder.append(dateFormat.format((Date) val));
                    } else if (val instanceof String && ((String) val).isEmpty()) {
                        //0长度转为null
                        builder.append("\\N");
                    } else {
                        builder.append(val);
                    }
                    break;
                case Blob:
                    byte[] bytes;
                    // A byte[] is used as is, a JDBC Blob is read through the workspace, and
                    // anything else is encoded as UTF-8 text.
                    if (val instanceof byte[]) {
                        bytes = (byte[]) val;
                    } else if (val instanceof Blob) {
                        Blob blob = (Blob) val;
                        bytes = workspace.blobToBytes(blob);
                    } else {
                        bytes = String.valueOf(val).getBytes(StandardCharsets.UTF_8);
                    }
                    // The Java literal writes two backslashes followed by x. COPY turns the
                    // doubled backslash into one, so the server receives the bytea hex form: \x
                    // followed by two hex digits per byte.
                    builder.append("\\\\x");
                    //二进制转16进制字符串
                    builder.append(HexStrUtil.bytesToHexChars(bytes));
                    break;
                case Shape:
                    //几何
                    IGeometry geometry = JdbcInsertCursor.adjustGeometry(featureClass, (IGeometry) val);
                    if (geometry == null) {
                        builder.append("\\N");
                    } else {
                        byte[] ewkb = geometry.toEWkb(srid);
                        if (ewkb == null) {
                            builder.append("\\N");
                        } else {
                            // Geometry is sent as hex-encoded EWKB carrying the cursor's srid.
                            builder.append(HexStrUtil.bytesToHexChars(ewkb));
                        }
                    }
                    break;
                default:
                    // Field types not listed are written through toString without escaping.
                    builder.append(val);
                    break;
            }
        }
    }

    //bulk format对于下列字符需要进行转义
    // backslash (\)
    // newline (NL)
    // carriage return (CR)
    // tab
    // backspace (ASCII 8)
    // formfeed (ASCII 12)
    private static void appendEscaped(StringBuilder sb, String strValue) {
        // For example, a, tab, b, backslash becomes a, \t, b, \\: six characters in place of four.
        for (int i = 0; i < strValue.length(); i++) {
            char c = strValue.charAt(i);

            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\t') {
                sb.append("\\t");
            } else if (c == '\b') {
                sb.append("\\b");
            } else if (c == '\f') {
                sb.append("\\f");
            } else {
                sb.append(c);
            }
        }
    }

    /**
     * A minimal Reader over a live StringBuilder that hands out chars from a moving position
     * without copying the whole buffer. Each read checks the builder's current length.
     */
    public static class StringBuilderReader extends Reader {
        private StringBuilder buffer;
        private int position;

        public StringBuilderReader(StringBuilder sb) {
            this.position = 0;
            this.buffer = sb;
        }

        @Override
        public int read(char[] cbuf, int off, int len) {
            if (buffer == null || position >= buffer.length()) {
                return -1;
            }
            // Each read returns at most len chars. With 10 chars left and len 8192 it returns 10,
            // and the next call returns -1.
            int available = Math.min(len, buffer.length() - position);
            buffer.getChars(position, position + available, cbuf, off);
            position += available;
            return available;
        }

        @Override
        public void close() {
            // close only drops the reference and leaves the builder intact, so flush can still
            // clear it afterwards.
            this.buffer = null;
        }
    }
}
