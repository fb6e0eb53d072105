package com.garralin.adf.dms.datasource.dao;

import com.garralin.adf.dms.datasource.entity.DmDistrict;

import java.util.List;

import org.apache.ibatis.annotations.Param;

/**
 * MyBatis mapper for districts. Write methods return the affected row count. The default flag is
 * kept by pairing two calls. cancelDefaultDistrict takes no id, so it applies to every district,
 * and setDefaultDistrict then marks one. queryDefault still returns a list, so callers must handle
 * zero or several rows.
 */
public interface DmDistrictDao {

    /**
     * 删除
     * @param id
     * @return
     */
    int deleteByPrimaryKey(Long id);

    /**
     * 新增
     * @param districtVModel
     * @return
     */
    int insert(DmDistrict districtVModel);

    /**
     * 新增
     * @param districtVModel
     * @return
     */
    int insertSelective(DmDistrict districtVModel);

    /**
     * 根据id查询
     * @param id
     * @return
     */
    DmDistrict selectByPrimaryKey(Long id);

    /**
     * 更新
     * @param districtVModel
     * @return
     */
    int updateByPrimaryKeySelective(DmDistrict districtVModel);

    /**
     * 根据id更新
     * @param districtVModel
     * @return
     */
    int updateByPrimaryKey(DmDistrict districtVModel);

    /**
     * 查询行政区列表
     * @param keyword
     * @return
     */
    List<DmDistrict> queryByKeyword(@Param("keyword") String keyword);

    /**
     * 根据名称查询
     * @param name
     * @return
     */
    List<DmDistrict> queryByName(@Param("name") String name);

    /**
     * 根据编码查询
     * @param code
     * @return
     */
    List<DmDistrict> queryByCode(@Param("code") String code);

    /**
     * 查询默认行政区（只有一条）
     * @return
     */
    List<DmDistrict> queryDefault();

    /**
     * 取消默认行政区
     * @return
     */
    int cancelDefaultDistrict();

    /**
     * 设置默认行政区
     * @param id
     * @param isDefault
     * @return
     */
    int setDefaultDistrict(@Param("id") Long id, @Param("isDefault") Short isDefault);

    /**
     * 修改默认ITEM
     * @return
     */
    int setDefaultDistrictItem(@Param("id") Long id, @Param("defaultItemId") Long defaultItemId);
}
