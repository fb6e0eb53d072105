/*
 * Reuses the parent's COPY batching unchanged and replaces only flush. It streams the buffered
 * rows through the CopyManager of the driver imported here, because the raw connection has to be
 * cast to that driver's BaseConnection rather than the PostgreSQL one.
 */
package com.garralin.adf.gis.geodb.postgresql;

import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.huawei.gaussdb.jdbc.copy.CopyManager;
import com.huawei.gaussdb.jdbc.core.BaseConnection;
import lombok.SneakyThrows;

import java.io.Reader;

/**
 * GaussDB copy 批量插入
 */
public class GaussDBInsertCursorBatch extends PgInsertCursorBatch {

    public GaussDBInsertCursorBatch(JdbcWorkspace workspace, ITable table) {
        super(workspace, table);
    }

    @SneakyThrows
    @Override
    public boolean flush() {
        // 使用StringBuilderReader读取StringBuilder内容
        CopyManager copyManager = new CopyManager((BaseConnection) connection);
        try (Reader reader = new StringBuilderReader(stringBuilder)) {
            long copyCount = copyManager.copyIn(insertSqlFormat, reader);
            logger.debug(table.getFullName() + " copy总数：" + copyCount);
        } catch (Exception e) {
            throw e;
        } finally {
            // As in the parent, the buffer is emptied even when the copy throws, so those rows are
            // not resent.
            stringBuilder.setLength(0);
        }
        return true;
    }
}
