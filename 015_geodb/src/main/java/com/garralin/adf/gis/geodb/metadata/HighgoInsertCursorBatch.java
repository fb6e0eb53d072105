/*
 * Bulk-loads a table's buffered rows into Highgo with COPY: flush streams the text held in the
 * inherited stringBuilder through the Highgo CopyManager, using insertSqlFormat as the COPY
 * statement. The buffer is emptied afterwards whether or not the copy succeeds.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.postgresql.PgInsertCursorBatch;
import lombok.SneakyThrows;

import java.io.Reader;

class HighgoInsertCursorBatch extends PgInsertCursorBatch {
    protected HighgoInsertCursorBatch(JdbcWorkspace workspace, ITable table) {
        super(workspace, table);
    }

    @SneakyThrows
    @Override
    public boolean flush() {
        com.highgo.jdbc.copy.CopyManager copyManager = null;
        try {
            // The cast requires the inherited connection to be the Highgo driver's BaseConnection;
            // any other connection type fails here with a ClassCastException.
            copyManager = new com.highgo.jdbc.copy.CopyManager((com.highgo.jdbc.core.BaseConnection) connection);
            try(Reader stringBuilderReader = new StringBuilderReader(stringBuilder)){
                long insertCount = copyManager.copyIn(insertSqlFormat,stringBuilderReader);
                logger.debug(table.getFullName()+" copy总数："+insertCount);
            } finally {
                // Clearing in finally drops the buffered rows even when copyIn throws, so the next
                // flush does not send them again.
                stringBuilder.setLength(0);
            }
            return true;
        } catch (Exception e) {
            throw e;
        }
    }
}
