/*
 * Declares the MyBatis mapper for resource catalog nodes, arranged by fatherId. It provides keyed
 * reads and writes, children by father, bulk reads and deletes by id list, keyword search,
 * filtering by dataset type, and a highest-order query per father.
 */
package com.garralin.adf.dms.catalog.dao;

import com.garralin.adf.dms.catalog.entity.ResCatalogNode;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ResCatalogNodeDao {
    int deleteByPrimaryKey(String nodeId);

    int insert(ResCatalogNode record);

    int insertSelective(ResCatalogNode record);

    ResCatalogNode selectByPrimaryKey(String nodeId);

    int updateByPrimaryKeySelective(ResCatalogNode record);

    int updateByPrimaryKey(ResCatalogNode record);

    /**
     * Order is counted per father, and the Integer result can be null.
     */
    Integer queryMaxOrder(String fatherId);

    List<ResCatalogNode> selectByFatherId(String id);

    List<ResCatalogNode> selectByIds(@Param("list") List<String> ids);

    List<ResCatalogNode> queryAll();

    /**
     * Takes the whole node, bound as "resCatalogNode", as match criteria.
     */
    int countByNode(@Param("resCatalogNode") ResCatalogNode node);

    int updateOrderByPrimaryKey(ResCatalogNode record);

    /**
     * Deletes only the listed ids, so a subtree's ids must be gathered before this call.
     */
    int deleteByIds(@Param("list") List<String> fullTreeNodeIds);

    List<ResCatalogNode> queryByKeyword(@Param("keyword") String keyword);

    /**
     * Bound as "datasetTypes", so the mapper sees this list under that name rather than "list".
     */
    List<ResCatalogNode> selectByDatasetTypes(@Param("datasetTypes") List<Integer> datasetTypes);
}
