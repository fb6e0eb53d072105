/*
 * MyBatis mapper for front schemes grouped by type, covering key lookups, deletion by type and
 * name, and sort-order maintenance.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmFrontScheme;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmFrontSchemeDao {

    int deleteByPrimaryKey(String id);

    int deleteByName(@Param("type") String type, @Param("name") String name);

    int insert(CmFrontScheme record);

    CmFrontScheme selectByPrimaryKey(String id);

    List<CmFrontScheme> selectByName(@Param("type") String type, @Param("name") String name);

    List<CmFrontScheme> selectByType(String type);

    int updateByPrimaryKey(CmFrontScheme record);

    Integer queryMaxOrder(@Param("type") String type);

    /**
     * Binds the record identifier under the name key, so the mapped SQL refers to key here, not
     * id.
     */
    int updateOrderByPrimaryKey(@Param("key") String key, @Param("order") Integer order);
}
