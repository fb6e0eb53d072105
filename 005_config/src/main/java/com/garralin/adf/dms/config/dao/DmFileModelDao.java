package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.DmFileModel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 文件模型信息(DmFileModel)表数据库访问层
 */
public interface DmFileModelDao {

    /**
     * 根据主键删除数据
     *
     * @param id 主键
     * @return 删除数
     */
    int deleteByPrimaryKey(Long id);

    /**
     * 新增数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int insert(DmFileModel record);

    /**
     * 新增数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int insertSelective(DmFileModel record);

    /**
     * 根据主键查询数据
     *
     * @param id 主键
     * @return 实例对象
     */
    DmFileModel selectByPrimaryKey(Long id);


    /**
     * 根据主键修改数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int updateByPrimaryKeySelective(DmFileModel record);

    /**
     * Primary keys here are Long, and batch lookups take Long ids.
     */
    int updateByPrimaryKey(DmFileModel record);

    int batchInsert(@Param("list") List<DmFileModel> list);

    List<DmFileModel> queryByKeyword(@Param("keyword") String keyword);

    List<DmFileModel> queryByKeywordAndCategory(@Param("keyword") String keyword, @Param("category") String category);

    /**
     * The Java name modelName is bound as "name". Returns one row: more than one match throws
     * TooManyResultsException, and none gives null.
     */
    DmFileModel queryByName(@Param("name") String modelName);

    /**
     * Model ids are bound as "list".
     */
    List<DmFileModel> queryByIds(@Param("list") List<Long> modelIds);
}
