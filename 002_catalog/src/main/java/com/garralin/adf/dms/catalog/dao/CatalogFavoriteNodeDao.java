/*
 * Declares the MyBatis mapper for each user's favorite catalog nodes. Almost every operation is
 * keyed by userId, so the same node can be a favorite for many users. Favorites nest under a pid
 * and keep a per-user order within it, which queryMaxOrder and updateOrder maintain.
 */
package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.CatalogFavoriteNode;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CatalogFavoriteNodeDao {

    int insert(CatalogFavoriteNode record);

    int insertSelective(CatalogFavoriteNode record);

    /**
     * Removes one node from one user's favorites; cancelFavoriteNodes does the same for a list of
     * nodes in one statement.
     */
    int cancelFavoriteNode(@Param("userId") String userId, @Param("nodeId") String nodeId);

    int cancelFavoriteNodes(@Param("userId") String userId, @Param("list") List<String> nodeId);

    /**
     * Unlike the cancel methods, this takes favorite record ids and no user, so it is not limited
     * to one user's rows.
     */
    int deleteByIds(@Param("list") List<String> ids);

    List<CatalogFavoriteNode> selectByUser(String user);

    /**
     * Returns only node ids, for checking which nodes of a catalog the user has marked as
     * favorites.
     */
    List<String> selectFavoriteNodeIds(@Param("userId") String userId, @Param("catalogId") String catalogId);

    List<CatalogFavoriteNode> selectByNodeId(@Param("userId") String userId, @Param("nodeId") String nodeId);

    /**
     * Matches by name within one parent pid for one user, which supports checking for duplicate
     * names among siblings.
     */
    List<CatalogFavoriteNode> selectByName(@Param("userId") String userId,
                                           @Param("pid") String pid, @Param("name") String name);

    List<CatalogFavoriteNode> selectByCatalogId(@Param("userId") String userId,
                                                @Param("catalogId") String catalogId);

    List<CatalogFavoriteNode> selectByPid(String pid);

    /**
     * Boxed so it can be null when nothing is found; order is counted per user and pid.
     */
    Integer queryMaxOrder(@Param("userId") String userId, @Param("pid") String pid);

    int updateOrder(@Param("userId") String userId, @Param("nodeId") String nodeId,
                    @Param("order") Integer order);

    int update(CatalogFavoriteNode record);

    List<CatalogFavoriteNode> selectFavoriteCatalog(@Param("userId") String userId);

    /**
     * Keyed only by userId, so it acts on all of that user's favorite-catalog records at once.
     */
    int deleteFavoriteCatalg(@Param("userId") String userId);
}
