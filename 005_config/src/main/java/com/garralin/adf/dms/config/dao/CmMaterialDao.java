package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmMaterial;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * 素材信息表(CmMaterial)表数据库访问层
 */
public interface CmMaterialDao {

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
    int insert(CmMaterial record);

    /**
     * 新增数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int insertSelective(CmMaterial record);

    /**
     * 根据主键查询数据
     *
     * @param id 主键
     * @return 实例对象
     */
    CmMaterial selectByPrimaryKey(String id);

    /**
     * 根据主键修改数据
     *
     * @param record 实例对象
     * @return 影响行数
     */
    int updateByPrimaryKeySelective(CmMaterial record);

    int updateByPrimaryKey(CmMaterial record);

    int batchInsert(@Param("list") List<CmMaterial> list);

    /**
     * Takes no parameters.
     */
    List<CmMaterial> selectRoot();

    List<CmMaterial> selectByGroupId(@Param("groupId") String groupId, @Param("keyword") String keyword);

    /**
     * subIds is an array, not a List, bound under the name "subIds" together with groupId.
     */
    List<CmMaterial> selectByIds(@Param("groupId") String groupId, @Param("subIds") String[] subIds);

    List<String> selectIdByName(@Param("groupId") String groupId, @Param("name") String name);

    /**
     * The content type is left as Object. updateContent takes the same type back.
     */
    Object selectContent(String id);

    int updateContent(@Param("id") String id, @Param("content") Object content);

    int deleteByGroupId(String groupId);

    /**
     * The ids here are a String[] bound as "ids", unlike the List used by other DAOs.
     */
    int deleteByIds(@Param("ids") String[] ids);

}
