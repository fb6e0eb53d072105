package com.garralin.adf.gis.tile;

import java.util.List;

/**
 * 瓦片数据源
 */
public interface ITileDataSource {

    /**
     * 连接串（文件路径、目录或地址）
     */
    String getConnectionString();

    /**
     * 连接数据源
     * @return 是否成功
     */
    boolean connect();

    /**
     * 关闭数据源
     */
    void close();

    /**
     * 所有瓦片数据集
     */
    List<ITileDataset> getDatasets();

    /**
     * 指定类型的瓦片数据集，类型为空时返回全部
     */
    List<ITileDataset> getDatasets(TileType... eTypes);

    /**
     * 按名称获取瓦片数据集，不存在时为null
     */
    ITileDataset getDataset(String name);

    /**
     * 创建瓦片数据集
     */
    ITileDataset createDataset(TileMeta tileMeta);

    /**
     * 删除瓦片数据集
     */
    void deleteDataset(String name);
}
