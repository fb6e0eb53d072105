package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DmDistrict;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DistrictDao {

    int insert(DmDistrict record);

    int insertSelective(DmDistrict record);

    int deleteByPrimaryKey(Long id);

    int updateByPrimaryKeySelective(DmDistrict record);

    int updateByPrimaryKey(DmDistrict record);

    DmDistrict selectByPrimaryKey(Long id);

    List<DmDistrict> queryByKeyword(@Param("keyword") String keyword);

    /**
     * Returns a list, so several districts may share a name.
     */
    List<DmDistrict> queryByName(@Param("name") String name);

    /**
     * Also a list: a code is not assumed to be unique.
     */
    List<DmDistrict> queryByCode(@Param("code") String code);

}
