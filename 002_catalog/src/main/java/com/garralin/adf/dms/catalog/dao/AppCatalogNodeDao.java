/*
 * Declares the MyBatis mapper for application catalog nodes, which sit in a tree through fatherId.
 * Besides keyed reads and writes, it offers bulk reads and deletes by id lists, lookups by father
 * or node type, and highest-order queries for assigning positions. It also offers updates for
 * order, layer order, the default-node flag and autoload.
 */
package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.AppCatalogNode;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface AppCatalogNodeDao {
    int deleteByPrimaryKey(String id);

    int insert(AppCatalogNode record);

    AppCatalogNode selectByPrimaryKey(String id);

    int updateByPrimaryKey(AppCatalogNode record);

    /**
     * 查询目录下的根节点
     *
     * @param appCatalogId
     * @return
     */
    AppCatalogNode selectDefaultNode(@Param("fatherId") String appCatalogId);

    /**
     * 根据目录Id查询节点
     *
     * @param appCatalogId
     * @return
     */
    List<AppCatalogNode> selectByCatalogId(String appCatalogId);

    /**
     * 根据资源目录节点Id，查询在应用目录中使用的节点
     *
     * @param resNodeIds 资源目录节点Id
     * @return
     */
    List<AppCatalogNode> selectByResNodeId(@Param("list") List<String> resNodeIds);

    /**
     * Takes a list bound as "list", so several nodes are read in one statement instead of one call
     * per id.
     */
    List<AppCatalogNode> selectByIds(@Param("list") List<String> ids);

    /**
     * Differs from selectByFatherId in taking many fathers and no catalog id. This lets callers
     * read the children of a whole tree level at once.
     */
    List<AppCatalogNode> selectByFatherIds(@Param("list") List<String> ids);

    /**
     * Deletes exactly the ids passed in, so any descendants to be removed must already be in the
     * list.
     */
    int deleteByIds(@Param("list") List<String> fullNodeIds);

    /**
     * Scoped to both catalog and father, so each sibling group keeps its own order sequence. The
     * result is boxed, so it can be null.
     */
    Integer queryMaxOrder(@Param("appCatalogId") String appCatalogId, @Param("fatherId") String fatherId);

    /**
     * Scoped to the catalog alone, unlike queryMaxOrder, so the layer order is one sequence across
     * the whole catalog.
     */
    Integer queryMaxLayerOrder(@Param("appCatalogId") String appCatalogId);

    List<AppCatalogNode> selectByFatherId(@Param("appCatalogId") String appCatalogId, @Param("fatherId") String fatherId);

    /**
     * Takes a whole node, bound as "appCatalogNode", as the match criteria and returns the number
     * of rows that match.
     */
    int countByNode(@Param("appCatalogNode") AppCatalogNode appCatalogNode);

    int updateOrderByPrimaryKey(AppCatalogNode node);

    int updateLayerOrderByPrimaryKey(@Param("id") String id, @Param("layerOrder") Integer layerOrder);

    /**
     * Sets one layer order on every child of the father, whereas updateLayerOrderByPrimaryKey sets
     * it on one node by id.
     */
    int updateLayerOrderByFatherId(@Param("fatherId") String fatherId, @Param("layerOrder") Integer layerOrder);

    /**
     * 取消同级节点默认标识
     *
     * @param parentId
     * @return
     */
    int cancelDefaultNode(@Param("fatherId") String parentId);

    /**
     * 设置默认节点标识
     *
     * @return
     */
    int setDefaultNode(@Param("id") String id);

    /**
     * Writes the autoload flag for the children of fatherId. excludeId is passed alongside to name
     * one node for the statement to leave out.
     */
    int updateAutoloadByFatherId(@Param("fatherId") String fatherId, @Param("autoload") Short autoload, @Param("excludeId") String excludeId);

    /**
     * Filters one catalog's nodes by a list of integer type codes, bound as "list".
     */
    List<AppCatalogNode> selectByNodeTypes(@Param("appCatalogId") String catalogId, @Param("list") List<Integer> nodeTypes);
}
