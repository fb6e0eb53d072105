/*
 * Sends the rows held in the inherited text buffer to the table through the GaussDB driver's COPY
 * API, reusing the parent's connection, copy statement and logger.
 */
package com.garralin.adf.gis.geodb.postgresql;

import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.metadata.ap;
import com.huawei.gaussdb.jdbc.copy.CopyManager;
import com.huawei.gaussdb.jdbc.core.BaseConnection;
import lombok.SneakyThrows;

import java.io.Reader;

public class GaussDBInsertCursorBatch extends PgInsertCursorBatch{
    public GaussDBInsertCursorBatch(ap owner, ITable geoDatabaseTable) {
        super(owner, geoDatabaseTable);
    }

    @Override
    @SneakyThrows
    protected boolean flush(){
        try {
            // The inherited connection must be a driver BaseConnection, or this cast throws
            // ClassCastException.
            CopyManager manager = new CopyManager((BaseConnection) connection);
            try {
                try (Reader stringReader = new StringBuilderReader(buffer)) {
                    long size = manager.copyIn(copySql, stringReader);
                    log.debug(table.getFullName() + " copy总数：" + size);
                }
            } finally {
                // Clearing in finally empties the buffer even when the copy fails, so those rows
                // are not resent.
                buffer.setLength(0);
            }
            return true;
        } catch (Exception ex) {
            // Rethrown unchanged; @SneakyThrows lets checked exceptions escape without a throws
            // clause.
            throw ex;
        }
    }
}
