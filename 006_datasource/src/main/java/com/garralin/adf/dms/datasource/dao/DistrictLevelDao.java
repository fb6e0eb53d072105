package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DmDistrictLevel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DistrictLevelDao {

    /**
     * Levels are keyed by district id plus a Short index, so both values are needed to address a
     * single row.
     */
    int deleteByPrimaryKey(@Param("districtId")Long districtId, @Param("index")Short index);

    int insert(DmDistrictLevel record);

    int insertSelective(DmDistrictLevel record);

    DmDistrictLevel selectByPrimaryKey(@Param("districtId")Long districtId, @Param("index")Short index);

    List<DmDistrictLevel> selectByDistrictId(Long districtId);

    int updateByPrimaryKeySelective(DmDistrictLevel record);

    int updateByPrimaryKey(DmDistrictLevel record);

    int deleteByDistrictId(@Param("districtId") Long districtId);

    /**
     * The result is a boxed Short, so check it for null before unboxing it to short.
     */
    Short queryMaxIndex(@Param("districtId") Long districtId);

}
