/*
 * MyBatis mapper for scene template rows. Lists can be narrowed by user, keyword, exact name or an
 * id list. Each @Param name must match the one used in the mapper XML.
 */
package com.garralin.adf.dms.charts.dao;

import com.garralin.adf.dms.charts.entity.ChartSceneTemplate;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ChartSceneTemplateDao {
    int insertSelective(ChartSceneTemplate record);

    ChartSceneTemplate selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ChartSceneTemplate record);

    /**
     * A null userId or keyword does not filter.
     */
    List<ChartSceneTemplate> selectAllWithoutConfig(@Param("userId") String userId, @Param("keyword") String keyword);

    List<ChartSceneTemplate> selectByName(@Param("userId") String userId, @Param("name") String name);

    /**
     * Here the list is bound as ids, but in deleteByIdList it is bound as list, so each statement
     * must use its own name.
     */
    List<ChartSceneTemplate> selectByIds(@Param("ids") List<String> ids);

    int deleteByIdList(@Param("list") List<String> ids);
}
