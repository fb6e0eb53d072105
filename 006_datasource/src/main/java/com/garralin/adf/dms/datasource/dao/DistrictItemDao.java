/*
 * Provides data access for the items of a district, each tied to its district by districtId.
 * Besides single-row operations by Long key, it lists a district's items filtered by keyword, by
 * level index, or under a parent id within that district. It can also remove every item of a
 * district in one call.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DistrictItem;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * <p>Title: DistrictItemDao</p>
 * <p>Description: 行政区划项dao </p>
 */
public interface DistrictItemDao {

    int deleteByPrimaryKey(Long id);

    int insert(DistrictItem record);

    int insertSelective(DistrictItem record);

    DistrictItem selectByPrimaryKey(Long id);

    List<DistrictItem> selectByDistrictId(@Param("districtId") Long districtId,@Param("keyword")String keyword);

    List<DistrictItem> selectByLevelIndex(@Param("districtId") Long districtId, @Param("levelIndex") Short levelIndex);

    int updateByPrimaryKeySelective(DistrictItem record);

    int updateByPrimaryKey(DistrictItem record);

    int deleteByDistrictId(@Param("districtId") Long districtId);

    List<DistrictItem> selectByPId(@Param("districtId")Long districtId, @Param("pid") Long pid,@Param("keyword")String keyword);

}
