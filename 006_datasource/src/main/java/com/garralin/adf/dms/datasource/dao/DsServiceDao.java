/*
 * MyBatis mapper for service records keyed by a String id, with lookups by name or by a list of
 * service type codes within a category.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DsService;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DsServiceDao {
    int deleteByPrimaryKey(String id);

    int insert(DsService record);

    int insertSelective(DsService record);

    DsService selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(DsService record);

    int updateByPrimaryKey(DsService record);

    List<DsService> selectAll();

    List<DsService> selectByType(@Param("serviceTypes") List<Integer> serviceTypes, @Param("category") String category);

    List<DsService> selectByName(@Param("name") String name);

    /**
     * Takes only category, the same filter that selectByType combines with service types.
     */
    Integer count(@Param("category") String category);
}
