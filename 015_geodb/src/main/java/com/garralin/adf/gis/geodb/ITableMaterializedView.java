package com.garralin.adf.gis.geodb;

/**
 * 物化视图接口
 */
public interface ITableMaterializedView extends ITableView {

    /**
     * 刷新物化视图的数据
     */
    void RefreshView();
}
