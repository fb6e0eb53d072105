package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmBaseLayerMap;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 底图底wmts图分组关系表(CmBaseLayerMap)表数据库访问层
 */
public interface CmBaseLayerMapDao {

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
    int insert(CmBaseLayerMap record);

    /**
     * 新增数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int insertSelective(CmBaseLayerMap record);

    /**
     * 根据主键查询数据
     *
     * @param id 主键
     * @return 实例对象
     */
    CmBaseLayerMap selectByPrimaryKey(String id);

    /**
     * 根据主键修改数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int updateByPrimaryKeySelective(CmBaseLayerMap record);

    int updateByPrimaryKey(CmBaseLayerMap record);

    int batchInsert(@Param("list") List<CmBaseLayerMap> list);

    /**
     * The list is bound under the name "list", which the mapper statement must use.
     */
    List<CmBaseLayerMap> selectByTypes(@Param("list") List<Integer> queryTypes);

    List<CmBaseLayerMap> selectByPid(@Param("pid") String pid);

    List<CmBaseLayerMap> selectBySchemeId(@Param("schemeId") String schemeId);

    /**
     * 查询相同编码的地图方案
     */
    List<CmBaseLayerMap> selectByCode(@Param("code") String code, @Param("type") Integer type);

    /**
     * Returns a single row. MyBatis throws TooManyResultsException when more than one row matches,
     * and returns null when none does.
     */
    CmBaseLayerMap selectByName(@Param("pid") String pid, @Param("name") String name);

    /**
     * The boxed Integer comes back null when the query yields no value, so check it before doing
     * arithmetic.
     */
    Integer queryMaxOrder(String schemeId);

    int cancelDefault(@Param("pid") String pid);

    int setDefault(@Param("id") String id, @Param("isDefault") Integer isDefault);

    int deleteBySchemeId(String schemeId);

    int deleteByIds(List<String> ids);
}
