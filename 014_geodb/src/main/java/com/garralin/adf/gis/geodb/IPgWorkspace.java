package com.garralin.adf.gis.geodb;

import java.util.List;

/**
 * Workspace operations for listing databases and schemas, registering tables as datasets, and
 * listing the datasets in one schema.
 */
public interface IPgWorkspace {
    /**
     * 获取数据库名称列表
     *
     * @return 数据库名称列表
     */
    List<String> getDatabaseNames();

    /**
     * 获取模式名称列表
     *
     * @return 模式名称列表
     */
    List<String> getSchemaNames();

    /**
     * 注册数据源，已注册无需注册
     *
     * @param schema 模式名称
     */
    void synchronize(String schema);

    /**
     * 注册数据源
     *
     * @param param 注册参数
     */
    void synchronize(RegisterDatasetParams param);

    /**
     * 根据模式名称获取所有数据
     *
     * @param schemaName 模式名称
     * @param types      要获取的数据集类型
     * @return 数据集列表
     */
    List<IGeoDataset> getDatasets(String schemaName, GeoDatasetType... types);
}
