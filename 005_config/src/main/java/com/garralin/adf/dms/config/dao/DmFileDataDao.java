package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.DmFileData;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 模型文件数据存储(DmFileData)表数据库访问层
 */
public interface DmFileDataDao {

    /**
     * 根据主键删除数据
     *
     * @param id 主键
     * @return 删除数
     */
    int deleteByPrimaryKey(String id);

    /**
     * Removes every row for the dataset, not just one.
     */
    int deleteByDatumDatasetId(String datumDatasetId);


    /**
     * 新增数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int insert(DmFileData record);

    /**
     * 根据主键查询数据
     *
     * @param id 主键
     * @return 实例对象
     */
    DmFileData selectByPrimaryKey(String id);

    /**
     * Data ids are bound as "list".
     */
    List<DmFileData> selectByDataIds(@Param("list") List<String> ids);

    /**
     * Takes a single unannotated parameter and may return several rows.
     */
    List<DmFileData> selectByDatumDatasetId(String datumDatasetId);

    /**
     * 根据数据ID修改数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int updateByPrimaryKey(DmFileData record);
}
