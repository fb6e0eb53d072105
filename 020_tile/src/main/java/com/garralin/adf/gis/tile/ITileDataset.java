package com.garralin.adf.gis.tile;

import java.util.List;

/**
 * 瓦片数据集
 */
public interface ITileDataset {

    String getName();

    String getAliasName();

    TileType getType();

    /**
     * 所属的瓦片数据源
     */
    ITileDataSource getDataSource();

    /**
     * 瓦片集元数据
     */
    TileMeta getTileMeta();

    /**
     * 更新瓦片集元数据
     * @return 是否成功
     */
    boolean updateTileMeta(TileMeta newTileMeta);

    /**
     * 已有瓦片的全部级别
     */
    List<Integer> getAllLevels();

    /**
     * 瓦片数量，未知时为null
     */
    Long getDataCount();

    /**
     * 存储大小（字节），未知时为null
     */
    Long getDataSize();

    boolean existTile(int level, int row, int col);

    /**
     * 读取瓦片，不存在时为null
     */
    TileData getTile(int level, int row, int col);

    /**
     * 按瓦片键读取瓦片，不存在时为null
     */
    TileData getTile(String key);

    boolean deleteTile(int level, int row, int col);

    /**
     * 写入瓦片
     * @param tileData 瓦片
     * @param overwrite 是否覆盖已有瓦片
     */
    boolean writeTile(TileData tileData, boolean overwrite);

    /**
     * 开始批量写入
     */
    void startWrite();

    /**
     * 结束批量写入
     * @param save 提交（true）或放弃（false）
     */
    void commitWrite(boolean save);
}
