package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.DmGeoTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 矢量数据类目(DmGeoTemplate)表数据库访问层
 */
public interface DmGeoTemplateDao {

    /**
     * 根据主键删除数据
     *
     * @param id 主键
     * @return 删除数
     */
    int deleteByPrimaryKey(String id);

    /**
     * 新增数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int insert(DmGeoTemplate record);

    /**
     * 新增数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int insertSelective(DmGeoTemplate record);

    /**
     * 根据主键查询数据
     *
     * @param id 主键
     * @return 实例对象
     */
    DmGeoTemplate selectByPrimaryKey(String id);

    /**
     * 根据主键修改数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int updateByPrimaryKeySelective(DmGeoTemplate record);

    int updateByPrimaryKey(DmGeoTemplate record);

    /**
     * Takes keyword and category as separately named parameters.
     */
    List<DmGeoTemplate> selectAll(@Param("keyword") String keyword, @Param("category") String category);

    /**
     * Returns one row. More than one match throws TooManyResultsException, and none gives null.
     */
    DmGeoTemplate selectByName(String name);

    /**
     * Lookup by code follows the same single-row rule as selectByName.
     */
    DmGeoTemplate selectByCode(String code);
}
