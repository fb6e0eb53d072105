package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.create.TileDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TileDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.create.TileFileDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.TileType;

import java.util.List;

/**
 * @description: 瓦片服务接口
 **/
public interface TileDatabaseService {
    /**
     * 测试连接
     * @param dataSourceDTO 数据源
     * @return 结果
     */
    boolean testConnect(DataSourceDTO dataSourceDTO);

    /**
     * 枚举数据库拥有的数据库名称
     * @param dataSourceDTO 数据源
     * @return 枚举结果
     */
    List<String> listAllDatabaseNames(DataSourceDTO dataSourceDTO);

    /**
     * 枚举所有瓦片库
     * @param dataSourceTypes 文件存储类型列表
     * @param keyword 搜索的关键字
     * @return 枚举结果
     */
    List<DataSourceDTO> listDatabase(List<DataSourceTypeEnum> dataSourceTypes, String keyword);


    /**
     * 枚举所有瓦片库
     * @param dataSourceTypes 数据源类型列表
     * @param keyword         搜索的关键字
     * @param category        分类
     * @return 枚举结果
     */
    List<DataSourceDTO> listDatabase(List<DataSourceTypeEnum> dataSourceTypes, String keyword, String category);

    /**
     * 枚举数据集列表
     * @param dataSourceDTO 数据源
     * @return 查询结果
     */
    List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO);

    /**
     * 枚举数据库中所有瓦片数据集
     * @param dataSourceId 瓦片数据源ID
     * @param tileTypes 瓦片数据源类型
     * @param keyword     搜索的关键字
     * @param pageNum     查询的页号
     * @param pageSize    查询的页大小
     * @return 查询结果
     */
    DatasetPageList<SimpleDatasetDTO> listTileDatasets(String dataSourceId, List<TileType> tileTypes, String keyword,
                                                            Integer pageNum, Integer pageSize);

    /**
     * 枚举数据库中所有瓦片数据集
     * @param tileTypes 瓦片数据源类型
     * @param keyword     搜索的关键字
     * @param category 分类
     * @param pageNum     查询的页号
     * @param pageSize    查询的页大小
     * @return 查询结果
     */
    DatasetPageList<SimpleDatasetDTO> listFileTileDatasets(List<TileType> tileTypes, String keyword,
                                                           String category, Integer pageNum,
                                                           Integer pageSize);

    /**
     * 获取数据集详情
     * @param dataSourceDTO 数据源
     * @param datasetName 数据名称
     * @return 数据集详情
     */
    TileDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String datasetName);

    /**
     * 创建瓦片
     * @param createDTO 瓦片数据
     * @return 创建后的瓦片ID
     */
    String createTileDataset(TileDatasetCreateDTO createDTO);

    /**
     * 编辑瓦片
     * @param editDTO 瓦片数据编辑体
     */
    void updateTileDataset(TileDatasetEditDTO editDTO);

    /**
     * 删除瓦片数据集
     * @param datasetId 数据集ID
     */
    void deleteTileDataset(String datasetId);

    /**
     * 通过文件测试瓦片数据，主要测试是否可读以及是否为符合规定的瓦片数据
     * @param tileFileDatasetCreateDTO 瓦片文件创建数据
     * @return 是否可读
     */
    boolean testFileTileDataset(TileFileDatasetCreateDTO tileFileDatasetCreateDTO);

    /**
     * 通过文件创建瓦片数据集
     * @param tileFileDatasetCreateDTO 瓦片文件创建数据
     * @return 新建数据集
     */
    TileDatasetDTO addFileTileDataset(TileFileDatasetCreateDTO tileFileDatasetCreateDTO);

    /**
     * 打开瓦片服务
     * @param tileDatabaseDTO 瓦片数据源
     * @return 瓦片服务
     */
    ITileDataSource openTileDataSource(DataSourceDTO tileDatabaseDTO);


}
