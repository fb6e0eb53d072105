/*
 * MyBatis mapper for district item settings, looked up by district id alone or by district id with
 * a level; each @Param name is what the mapped SQL binds.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DistrictItemSetting;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DistrictItemSettingDao {
    int insert(DistrictItemSetting record);
    int insertSelective(DistrictItemSetting record);
    DistrictItemSetting select(@Param("districtId") Long districtId, @Param("level") short level);
    int deleteByDistrictId(@Param("districtId") Long districtId);
    /**
     * Narrower than deleteByDistrictId because it also matches the level; MyBatis returns the
     * affected row count.
     */
    int delete(@Param("districtId") Long districtId, @Param("level") short level);

    List<DistrictItemSetting> selectByDistrictId(@Param("districtId") Long districtId);
}
