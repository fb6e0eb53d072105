package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DmDistrictLevel;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for district levels, keyed by the pair districtId and index rather than a single
 * id. Delete and select by primary key both need the two values. deleteAfterIndex trims the levels
 * that come after a given index. queryMaxIndex returns a boxed Short, so for a district with no
 * levels the result may be null.
 */
public interface DmDistrictLevelDao {

    /**
     * 删除
     * @param districtId
     * @param index
     * @return
     */
    int deleteByPrimaryKey(@Param("districtId") Long districtId,
                           @Param("index") Short index);

    /**
     * 根据districtId, 删除指定level之后的行政级别
     * @param districtId
     * @param index
     * @return
     */
    int deleteAfterIndex(@Param("districtId") Long districtId,
                         @Param("index") Short index);

    /**
     * 新增
     * @param districtLevelVModel
     * @return
     */
    int insert(DmDistrictLevel districtLevelVModel);

    /**
     * 新增
     * @param districtLevelVModel
     * @return
     */
    int insertSelective(DmDistrictLevel districtLevelVModel);

    /**
     * 根据districtId和index联合查询
     * @param districtId
     * @param index
     * @return
     */
    DmDistrictLevel selectByPrimaryKey(@Param("districtId") Long districtId,
                                       @Param("index") Short index);

    /**
     * 根据行政区id查询所属的数据层级
     * @param districtId
     * @return
     */
    List<DmDistrictLevel> selectByDistrictId(Long districtId);

    /**
     * 查询所有的行政区级别
     * @return
     */
    List<DmDistrictLevel> selectAll();

    /**
     * 更新
     * @param districtLevelVModel
     * @return
     */
    int updateByPrimaryKeySelective(DmDistrictLevel districtLevelVModel);

    /**
     * 根据id更新
     * @param districtLevelVModel
     * @return
     */
    int updateByPrimaryKey(DmDistrictLevel districtLevelVModel);

    /**
     * 根据行政区id删除所有级别
     * @param districtId
     * @return
     */
    int deleteByDistrictId(@Param("districtId") Long districtId);

    /**
     * 查询当前districtId下的最大级别
     * @param districtId
     * @return
     */
    Short queryMaxIndex(@Param("districtId") Long districtId);
}
