/*
 * Replaces the batch flush m() of PgInsertCursorBatch with the GaussDB driver's CopyManager. The
 * text gathered in bQ is streamed to copyIn along with bL, and bQ is emptied afterwards whether
 * the copy succeeds or fails.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.postgresql.PgInsertCursorBatch;
import com.huawei.gaussdb.jdbc.copy.CopyManager;
import com.huawei.gaussdb.jdbc.core.BaseConnection;
import lombok.SneakyThrows;

import java.io.Reader;

class GaussDBInsertCursor extends PgInsertCursorBatch {
    protected GaussDBInsertCursor(aq workspace, ITable table) {
        super(workspace, table);
    }

    @Override
    @SneakyThrows
    public boolean m() {
        try {
            // The cast needs this.connection to be the GaussDB driver's BaseConnection; a
            // connection from any other driver fails here with ClassCastException.
            CopyManager cmanager = new CopyManager((BaseConnection) this.connection);

            try {
                // 通过COPY将缓冲区中的数据批量写入
                try (Reader reader = new StringBuilderReader(this.bQ)) {
                    long updateRows = cmanager.copyIn(this.bL, reader);
                    av.debug(table.getFullName() + " copy总数：" + updateRows);
                }
            } finally {
                // Clearing in finally means the rows of a failed copy are dropped, so they are not
                // sent again with the next batch.
                bQ.setLength(0);
            }
            return true;

        } catch (Exception e) {
            throw e;
        }
    }
}
