/*
 * MyBatis mapper for base map records. Besides the primary-key operations, it has lookups by name,
 * type, group and directory, default-group handling, sort-order reads and writes, and picture
 * updates.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmBaseMap;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmBaseMapDao {

    int deleteByPrimaryKey(String id);

    int insert(CmBaseMap record);

    int insertSelective(CmBaseMap record);

    CmBaseMap selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(CmBaseMap record);

    int updateByPrimaryKey(CmBaseMap record);

    List<CmBaseMap> selectByNameType(@Param("name") String name, @Param("type") Integer type);

    List<CmBaseMap> selectByNameTypeGroup(@Param("name") String name, @Param("type") Integer type, @Param("groupId") String groupId);

    List<CmBaseMap> selectByTypes(@Param("list") List<Integer> types);

    List<CmBaseMap> selectBrotherService(String id);

    List<CmBaseMap> selectByGroupId(String id);

    List<CmBaseMap> selectDefaultGroup(Integer directory);

    int cancelDefaultCatalog(@Param("list") List<Integer> directory);

    int setDefaultGroup(String id);

    /**
     * Declared as Integer rather than int so a null result can come back; MyBatis cannot map a
     * null result into a primitive return.
     */
    Integer queryMaxOrder(String directoryId);

    int updateOrderByPrimaryKey(@Param("id") String id, @Param("order") Integer order);

    /**
     * Because picture is typed Object, MyBatis chooses its type handler from the runtime class of
     * the value passed in.
     */
    int updatePictureByPrimaryKey(@Param("id") String id, @Param("picture") Object picture);
}
