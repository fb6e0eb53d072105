/*
 * MyBatis mapper for system parameters, looked up and deleted by key, by groupId or by the two
 * together, with batch deletion by ids.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.SysParam;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface SysParamDao {
    int deleteByPrimaryKey(Long id);

    int insert(SysParam record);

    int insertSelective(SysParam record);

    SysParam selectByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(SysParam record);

    int updateByPrimaryKey(SysParam record);

    List<SysParam> selectAll();

    List<SysParam> selectParams(@Param("key") String key);

    /**
     * Unlike selectParams, which takes the same key argument, this returns one row, so MyBatis
     * throws if several rows match.
     */
    SysParam selectGroup(@Param("key") String key);

    List<SysParam> selectByGroupId(@Param("groupId") Long groupId);

    SysParam selectByKeyGroupId(@Param("key") String key, @Param("groupId") Long groupId);

    int deleteByKeyGroupId(@Param("key") String key, @Param("groupId") Long groupId);

    int deleteByGroupId(@Param("groupId") Long groupId);

    int batchDelete(@Param("list") List<Long> ids);
}
