/*
 * Turns inserted rows into PostgreSQL COPY text and streams it into one table through CopyManager.
 * The constructor builds the column list and COPY statement. insertRow and insertFeature append
 * one tab-separated line per row to a shared StringBuilder and flush at about 50 MB, and release
 * sends the rest. Both the statement and each line walk the table's fields and skip the OID field
 * unless it is included, so their column orders match. The read methods return null and update and
 * delete return false, making the cursor insert-only.
 */
package com.garralin.adf.gis.geodb.postgresql;

import com.alibaba.druid.pool.DruidPooledConnection;
import com.alibaba.druid.proxy.jdbc.ConnectionProxy;
import com.garralin.adf.gis.basic.RefObject;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.util.HexStrUtil;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.metadata.aj;
import com.garralin.adf.gis.geodb.metadata.aq;
import com.garralin.adf.gis.geodb.metadata.z;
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

public class PgInsertCursorBatch implements ICursor, IFeatureCursor {
    protected final Logger log = LoggerFactory.getLogger(getClass());
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    protected Connection connection;
    protected aq workspace;
    protected ITable table;
    protected IFeatureClass featureClass;
    protected IFields fields;

    /**
     * Stays 0 unless the table is a feature class with a spatial reference; passed to toEWkb for
     * geometry values.
     */
    protected int srid = 0;

    protected String copySql;
    protected StringBuilder buffer;

    /**
     * The threshold is 52,428,800 characters and the initial capacity 62,914,560, so the row that
     * pushes the buffer past the threshold usually fits without the builder growing.
     */
    private static final int FLUSH_THRESHOLD =  50 * 1024 * 1024 ;
    private static final int BUFFER_CAPACITY = 60 * 1024 * 1024;

    /**
     * These start as false and Unknown; their values after the aj.a call in the constructor decide
     * whether the OID column is written and with which type.
     */
    private RefObject<Boolean> oidIncluded = new RefObject<>(false);
    private RefObject<FieldType> oidType = new RefObject<>(FieldType.Unknown);

    public PgInsertCursorBatch(final aq workspace, final ITable table) {
        this.workspace = workspace;
        // flush casts the connection to the driver's BaseConnection, so a Druid pooled connection
        // and its ConnectionProxy are unwrapped to the raw object here.
        if (workspace.getConnection() instanceof DruidPooledConnection) {
            Connection connection = ((DruidPooledConnection) workspace.getConnection()).getConnection();
            if (connection instanceof ConnectionProxy) {
                this.connection = ((ConnectionProxy) connection).getRawObject();
            } else {
                this.connection = connection;
            }
        } else {
            this.connection = workspace.getConnection();
        }
        this.table = table;

        if (table instanceof IFeatureClass) {
            this.featureClass = (IFeatureClass) table;
            if (featureClass.getSpatialReferenceSystem() != null) {
                this.srid = featureClass.getSpatialReferenceSystem().getSrid();
            }
        }

        aj.a(oidIncluded,oidType,workspace,table);
        this.fields = table.getFields();

        List<String> list = new ArrayList<>();
        String name;
        for (IField f : fields) {
            name = f.getName();
            // A non-empty physical name replaces the logical name and is double-quoted so SQL
            // keeps its case; otherwise the logical name is used unquoted.
            if (f.getPhysicalName() != null && !f.getPhysicalName().isEmpty()) {
                name = "\"" + f.getPhysicalName() + "\"";
            }

            // The OID field, matched case-insensitively, joins the column list only when
            // oidIncluded is true, the same test insertRow applies.
            if (f.getName().equalsIgnoreCase(table.getOidFieldName())) {
                if (oidIncluded.get()) {
                    list.add(name);
                }
            } else {
                list.add(name);
            }
        }
        // A table with no fields, or only an excluded OID field, leaves nothing to copy and fails
        // here.
        if (list.size() == 0) {
            throw new RuntimeException("insert fields is empty.");
        }

        z pathNameBuilding = new z(table);
        String tableName = pathNameBuilding.k();

        // For example, fields OBJECTID (the excluded OID), NAME, and SHAPE with physical name
        // shape give COPY tableName (NAME,"shape") from STDIN.
        this.copySql = String.format("COPY %s (%s) from STDIN", tableName, String.join(",", list));
        this.buffer = new StringBuilder(BUFFER_CAPACITY);

        log.info("insert sql:\n" + this.copySql);
    }

    @Override
    public ITable getTable() {
        return this.table;
    }

    @Override
    public IFields getFields() {
        return this.fields;
    }

    @Override
    public IFeature nextFeature() {
        return null;
    }

    @Override
    public IRow nextRow() {
        return null;
    }

    /**
     * Sends rows still below the threshold, so it must be called after the last insert or those
     * rows never reach the table; the buffer reference is dropped even if that flush throws.
     */
    @Override
    public void release() {
        try {
            if (buffer != null && buffer.length() > 0) {
                flush();
            }
        } finally {
            buffer = null;
        }
    }

    /**
     * The parameter named buffer is the row and this.buffer is the text builder; fields are
     * visited by index so getValue(i) lines up with the column order built in the constructor.
     */
    @Override
    public boolean insertRow(IRow buffer) {
        boolean first = true;
        IField field;
        for (int i = 0; i < fields.getFieldCount(); i++) {
            field = fields.getField(i);

            if (field.getName().equalsIgnoreCase(table.getOidFieldName())) {
                if (oidIncluded.get()) {
                    if (!first) {
                        this.buffer.append("\t");
                    }

                    // A string OID without a value gets a random UUID, so the column is never
                    // NULL; other OID types go through appendValue, where null becomes \N.
                    if (oidType.get() == FieldType.String){
                        if (buffer.getValue(i) == null){
                            this.buffer.append(UUID.randomUUID());
                        }
                        else {
                            appendValue(this.buffer,oidType.get(),buffer.getValue(i));
                        }
                    }
                    else {
                        appendValue(this.buffer,oidType.get(),buffer.getValue(i));
                    }
                    first = false;
                }
            } else {
                if (!first) {
                    this.buffer.append("\t");
                }
                appendValue(this.buffer, field.getFieldType(), buffer.getValue(i));
                first = false;
            }
        }
        this.buffer.append("\r\n");

        // The size check runs only after a row's line end is appended, so each COPY receives whole
        // lines.
        if (this.buffer.length() >= FLUSH_THRESHOLD) {
            flush();
        }
        return true;
    }

    @Override
    public boolean updateRow(IRow row) {
        return false;
    }

    @Override
    public boolean deleteRow() {
        return false;
    }

    @Override
    public boolean insertFeature(IFeature buffer) {
        return insertRow(buffer);
    }

    @Override
    public boolean updateFeature(IFeature feature) {
        return false;
    }

    @Override
    public boolean deleteFeature() {
        return false;
    }

    /**
     * The BaseConnection cast depends on the constructor's unwrapping; the finally block empties
     * the buffer whether copyIn succeeds or throws, so the same rows are never sent twice.
     */
    @SneakyThrows
    protected boolean flush() {
        CopyManager copyManager = new CopyManager( ( BaseConnection ) connection );
        try (Reader reader = new StringBuilderReader(buffer)) {
            long count = copyManager.copyIn(copySql, reader);
            log.debug(table.getFullName() + " copy总数：" + count);
            return true;
        }  catch (Exception e) {
            throw e;
        }finally {
            buffer.setLength(0);
        }
    }

    @SneakyThrows
    private void appendValue(StringBuilder b, FieldType type, Object value) {
        // \N is COPY's text marker for NULL; empty strings in numeric and DateTime columns map to
        // it too, since an empty value there is not a valid number or timestamp.
        if (value == null) {
            b.append("\\N");
            return;
        }
        switch (type) {
            case Byte:
            case String:
            case Text:
                appendEscaped(b,value.toString());
                break;
            // The geometry first passes through aj.a; a null result or null EWKB writes NULL,
            // otherwise the EWKB bytes built with srid are written as hex characters.
            case Shape:
                IGeometry geo = (IGeometry)value;
                geo = aj.a(featureClass, geo);
                if (geo == null) {
                    b.append("\\N");
                } else {
                    byte[] unwkb = geo.toEWkb(srid);
                    if(unwkb == null) {
                        b.append("\\N");
                    }
                    else {
                        b.append(HexStrUtil.bytesToHexChars(unwkb));
                    }
                }
                break;
            case Blob:
                byte[] bytes;
                if (value instanceof byte[]) {
                    bytes = (byte[]) value;
                } else if (value instanceof Blob) {
                    Blob blob = (Blob) value;
                    bytes = workspace.blobToBytes(blob);
                } else {
                    bytes = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
                }

                // As a Java literal this is the three characters \\x, which COPY unescapes to \x,
                // the bytea hex prefix; values that are neither byte[] nor Blob are UTF-8 encoded
                // first.
                b.append("\\\\x");
                b.append(HexStrUtil.bytesToHexChars(bytes));
                break;
            case DateTime:
                if (value instanceof Date) {
                    // Only Date values are formatted, as yyyy-MM-dd HH:mm:ss.SSS; other non-empty
                    // values, such as strings, are written via toString unchanged.
                    b.append(dateFormat.format((Date)value));
                } else if(value instanceof String && ((String) value).isEmpty()) {
                    b.append("\\N");
                } else {
                    b.append(value);
                }
                break;
            case Short:
            case Int:
            case Long:
            case Decimal:
            case Float:
            case Double:
                if (value instanceof String && ((String) value).isEmpty()) {
                    b.append("\\N");
                } else {
                    b.append(value);
                }
                break;
            default:
                b.append(value);
        }
    }

    /**
     * Backslash, CR, LF, tab, backspace and form feed become backslash escapes, so a value
     * containing a tab cannot split the column and a literal backslash is not read as an escape.
     */
    private static void appendEscaped(StringBuilder builder, String str) {
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if (ch == '\\') {
                builder.append("\\\\");
            } else if (ch == '\r') {
                builder.append("\\r");
            } else if (ch == '\n') {
                builder.append("\\n");
            } else if (ch == '\t') {
                builder.append("\\t");
            } else if (ch == '\b') {
                builder.append("\\b");
            } else if (ch == '\f') {
                builder.append("\\f");
            } else {
                builder.append(ch);
            }
        }
    }

    /**
     * A Reader over the StringBuilder that copies characters out by position in chunks, so flush
     * streams the buffer without building one large String.
     */
    public static class StringBuilderReader extends java.io.Reader {
        private StringBuilder sb;
        private int pos;

        public StringBuilderReader(StringBuilder sb) {
            this.pos = 0;
            this.sb = sb;
        }

        @Override
        public int read(char[] cbuf, int off, int len) {
            if (this.sb == null || pos >= sb.length()) {
                return -1;
            }
            // Copies at most len characters from pos; with length 10, pos 8 and len 4 it returns
            // 2, and the next call returns -1.
            int charsToRead = Math.min(len, sb.length() - pos);
            sb.getChars(pos, pos + charsToRead, cbuf, off);
            pos += charsToRead;
            return charsToRead;
        }

        /**
         * Only the reference is dropped here; flush is what clears the builder's contents.
         */
        @Override
        public void close() {
            sb = null;
        }

    }
}
