/*
 * MyBatis mapper interface for district items, where each @Param name is the placeholder the bound
 * SQL statement uses. Apart from the primary-key methods, every query and delete takes districtId,
 * so those operations are scoped to one district.
 */
package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DmDistrictItem;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DmDistrictItemDao {
    int deleteByPrimaryKey(Long id);

    int insert(DmDistrictItem record);

    int insertSelective(DmDistrictItem record);

    DmDistrictItem selectByPrimaryKey(Long id);

    /**
     * keyword is passed alongside districtId as an extra filter. selectByPId and
     * selectParentByCode take it the same way.
     */
    List<DmDistrictItem> selectByDistrictId(@Param("districtId") Long districtId, @Param("keyword") String keyword);

    List<DmDistrictItem> selectParentByCode(@Param("districtId") Long districtId, @Param("keyword") String keyword, @Param("levelIndex") Short levelIndex);

    List<DmDistrictItem> selectByLevelIndex(@Param("districtId") Long districtId, @Param("levelIndex") Short levelIndex);

    int updateByPrimaryKeySelective(DmDistrictItem record);

    int updateByPrimaryKey(DmDistrictItem record);

    int deleteByDistrictId(@Param("districtId") Long districtId);

    List<DmDistrictItem> selectByPId(@Param("districtId") Long districtId, @Param("pid") Long pid, @Param("keyword") String keyword);

    /**
     * Takes the level as an Integer named level, whereas the other level-based queries take a
     * Short named levelIndex.
     */
    List<DmDistrictItem> selectByCode(@Param("districtId") Long districtId, @Param("level") Integer level, @Param("code") String code);

    List<DmDistrictItem> selectByCodes(@Param("districtId") Long districtId, @Param("codes") List<String> codes);
}
