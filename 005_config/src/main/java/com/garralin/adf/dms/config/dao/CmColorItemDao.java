/*
 * MyBatis mapper for color items, each belonging to a color identified by colorId. It has single
 * and batch inserts and deletes, plus lookups by name or keyword within one color.
 */
package com.garralin.adf.dms.config.dao;

import com.garralin.adf.dms.config.entity.CmColorItem;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CmColorItemDao {



    int deleteByPrimaryKey(String id);

    int deleteByColorId(String colorId);

    int batchDeleteByIds(@Param("list") List<String> ids);

    int insert(CmColorItem record);

    int insertSelective(CmColorItem record);

    int batchInsert(@Param("list") List<CmColorItem> colorItems);

    CmColorItem selectByPrimaryKey(String id);

    List<CmColorItem> selectByName(@Param("name") String name, @Param("colorId") String colorId);

    /**
     * keyword is bound under its own name beside colorId, so the mapped SQL can filter on both.
     */
    List<CmColorItem> selectByColorId(@Param("colorId") String colorId, @Param("keyword") String keyword);

    int updateByPrimaryKeySelective(CmColorItem record);

    int updateByPrimaryKey(CmColorItem record);

}
