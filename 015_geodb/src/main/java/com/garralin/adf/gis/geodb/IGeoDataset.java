package com.garralin.adf.gis.geodb;

import java.util.List;

/**
 * 数据集接口
 */
public interface IGeoDataset {

    /**
     * 获取名称
     */
    String getName();

    /**
     * 获取别名
     */
    String getAliasName();

    /**
     * 获取全称(含模式名)
     */
    String getFullName();

    /**
     * 获取数据集类型
     */
    GeoDatasetType getType();

    /**
     * 获取所属工作空间
     */
    IFeatureWorkspace getWorkspace();

    /**
     * 获取所属数据集的名称，不属于任何数据集时为null
     */
    String getParentDatasetName();

    /**
     * 获取子数据集
     */
    List<IGeoDataset> getSubsets();

    /**
     * 修改别名
     *
     * @param aliasName 新别名
     * @return true:成功
     */
    boolean alterAliasName(String aliasName);

    /**
     * 是否可删除
     */
    boolean canDelete();

    /**
     * 删除数据集
     *
     * @return true:成功
     */
    boolean delete();

    /**
     * 获取数据量(记录数)，未知时为null
     */
    Long getDataCount();

    /**
     * 获取数据大小(字节)，未知时为null
     */
    Long getDataSize();
}
