/*
 * Drops, rebuilds and refreshes a PostgreSQL materialized view. Dropping and rebuilding each run
 * in one workspace transaction. That transaction is committed on success. On any exception it is
 * rolled back and the exception is rethrown wrapped in a RuntimeException, so both methods either
 * return true or throw. The metadata table is touched only when the workspace reports it in use.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITableMaterializedView;

/***
 * 物化视图
 */
class PgMaterializedView extends PgTableView implements ITableMaterializedView {
    protected PgMaterializedView(IFeatureWorkspace workspace, String name, String aliasName) {
        super(workspace, name, aliasName);

    }

    @Override
    public boolean delete() {
        try {
            pgWorkspace.beginTransaction();
            //物化视图删除语法略有不同
            if (pgWorkspace.tableExists(sqlName.schemaName, sqlName.objectName, false)) {
                // Issued only when the view still exists, so deleting a view that is already gone
                // still clears its metadata entry.
                pgWorkspace.excuteSql("drop materialized view " + sqlName.getQuotedName());
            }

            if (pgWorkspace.getUseMetaTable()) {
                pgWorkspace.metaTable.deleteDataset(this);
            }

            pgWorkspace.commitTransaction();
            return true;
        } catch (Exception ex) {
            pgWorkspace.rollbackTransaction();
            throw new RuntimeException("删除物化视图" + getFullName() + "失败", ex);
        }
    }

    @Override
    public boolean updateView(String newDefinitionSql) {
        try {
            pgWorkspace.beginTransaction();

            //重建物化视图
            pgWorkspace.excuteSql("drop materialized view " + sqlName.getQuotedName());

            // The view is recreated under the same quoted name, and definitionSql is replaced only
            // after the create statement has succeeded.
            String sql = "CREATE MATERIALIZED VIEW " + sqlName.getQuotedName() + " AS " + newDefinitionSql;
            pgWorkspace.excuteSql(sql);
            //修改内部定义
            this.definitionSql = newDefinitionSql;

            if (pgWorkspace.getUseMetaTable()) {
                pgWorkspace.metaTable.setDatasetInfo(this, newDefinitionSql);
            }

            pgWorkspace.commitTransaction();
            return true;
        } catch (Exception ex) {
            pgWorkspace.rollbackTransaction();
            throw new RuntimeException("修改物化视图" + getName() + "失败", ex);
        }
    }

    /**
     * 刷新视图
     */
    @Override
    public void RefreshView() {
        // Runs without beginning a transaction of its own.
        pgWorkspace.excuteSql("REFRESH MATERIALIZED VIEW " + sqlName.getQuotedName());
    }
}
