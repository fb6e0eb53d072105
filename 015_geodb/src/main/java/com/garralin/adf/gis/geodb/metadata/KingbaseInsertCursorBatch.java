/*
 * Bulk-loads a table's buffered rows into Kingbase with COPY: flush streams the text held in the
 * inherited stringBuilder through the kingbase8 CopyManager, with insertSqlFormat as the COPY
 * statement. The buffer is then cleared whether the copy succeeds or fails.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.postgresql.PgInsertCursorBatch;
import lombok.SneakyThrows;

import java.io.Reader;

class KingbaseInsertCursorBatch extends PgInsertCursorBatch {

    protected KingbaseInsertCursorBatch(JdbcWorkspace workspace, ITable table) {
        super(workspace, table);
    }

    @SneakyThrows
    @Override
    public boolean flush() {
        com.kingbase8.copy.CopyManager copyManager = null;
        try {
            // The inherited connection must be a kingbase8 BaseConnection, or this cast throws a
            // ClassCastException.
            copyManager = new com.kingbase8.copy.CopyManager((com.kingbase8.core.BaseConnection) connection);
            try(Reader stringBuilderReader = new StringBuilderReader(stringBuilder)){
                long insertCount = copyManager.copyIn(insertSqlFormat,stringBuilderReader);
                logger.debug(table.getFullName()+" copy总数："+insertCount);
            } finally {
                // Emptying the buffer in finally stops rows from a failed copy from being sent
                // again by the next flush.
                stringBuilder.setLength(0);
            }
            return true;
        } catch (Exception e) {
            throw e;
        }
    }
}
