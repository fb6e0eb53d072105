/*
 * Declares the MyBatis mapper for map view schemes. Unlike the other mappers here, it keys records
 * by a Long id. It supports keyword searches per user, an order update and a list of group names.
 */
package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.MapViewScheme;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface MapViewSchemeDao {

    int deleteByPrimaryKey(Long id);

    int insert(MapViewScheme record);

    MapViewScheme selectByPrimaryKey(Long id);

    List<MapViewScheme> selectByName(String name);

    List<MapViewScheme> queryByKeyword(@Param("keyword") String keyword, @Param("userId") String userId);

    /**
     * Same inputs as queryByKeyword; this variant is the one that also loads picture data.
     */
    List<MapViewScheme> queryByKeywordWithPicture(@Param("keyword") String keyword, @Param("userId") String userId);

    int updateByPrimaryKey(MapViewScheme record);

    /**
     * Updates only the order of one scheme; updateByPrimaryKey rewrites the whole record.
     */
    int updateOrderByPrimaryKey(@Param("id") Long id, @Param("order") Integer order);

    /**
     * Returns group names as plain strings for one user.
     */
    List<String> queryGroupList(@Param("userId") String userId);
}
