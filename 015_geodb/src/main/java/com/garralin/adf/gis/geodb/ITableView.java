package com.garralin.adf.gis.geodb;

/**
 * 视图接口
 */
public interface ITableView extends IGeoDataset {

    /**
     * 获取视图定义的SQL
     */
    String getDefinitionSql();

    /**
     * 以新的查询语句重建视图
     *
     * @param sql 查询语句
     * @return true:成功
     */
    boolean updateView(String sql);

    /**
     * 视图结果的要素类型，非空间视图为Unknown
     */
    FeatureType getFeatureType();
}
