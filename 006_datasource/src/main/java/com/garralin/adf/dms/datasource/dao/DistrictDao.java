/*
 * Provides data access for District records keyed by Long id. Lookups by name and by code return
 * lists, so callers must handle several matching districts or none.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.District;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DistrictDao {

    int insert(District record);

    int insertSelective(District record);

    int deleteByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(District record);

    int updateByPrimaryKey(District record);

    District selectByPrimaryKey(Long id);

    List<District> queryByKeyword(@Param("keyword") String keyword);

    List<District> queryByName(@Param("name") String name);

    List<District> queryByCode(@Param("code") String code);

}
