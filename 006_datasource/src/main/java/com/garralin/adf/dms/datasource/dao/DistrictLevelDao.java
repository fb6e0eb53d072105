/*
 * Provides data access for the levels of a district, keyed by the pair of districtId and a Short
 * index rather than a single id. All of a district's levels can be listed or deleted together.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DistrictLevel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DistrictLevelDao {

    int deleteByPrimaryKey(@Param("districtId")Long districtId, @Param("index")Short index);

    int insert(DistrictLevel record);

    int insertSelective(DistrictLevel record);

    DistrictLevel selectByPrimaryKey(@Param("districtId")Long districtId, @Param("index")Short index);

    List<DistrictLevel> selectByDistrictId(Long districtId);

    int updateByPrimaryKeySelective(DistrictLevel record);

    int updateByPrimaryKey(DistrictLevel record);

    int deleteByDistrictId(@Param("districtId") Long districtId);

    /**
     * Returns a boxed Short, so the result can be null; check it before doing arithmetic on it.
     */
    Short queryMaxIndex(@Param("districtId") Long districtId);

}
