package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmMetaTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 元数据模板(CmMetaTemplate)表数据库访问层
 */
public interface CmMetaTemplateDao {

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
    int insert(CmMetaTemplate record);

    /**
     * 根据主键查询数据
     *
     * @param id 主键
     * @return 实例对象
     */
    CmMetaTemplate selectByPrimaryKey(Long id);

    /**
     * 根据主键修改数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int updateByPrimaryKey(CmMetaTemplate record);

    List<CmMetaTemplate> selectByKeyword(@Param("keyword") String keyword, @Param("category") String category);

    /**
     * Looks up by a string key, separate from the Long id. It returns one row, or null when none
     * matches.
     */
    CmMetaTemplate selectByKey(String key);

    /**
     * Takes Long ids bound as "list".
     */
    int batchDelete(@Param("list") List<Long> list);
}
