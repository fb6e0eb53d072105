package com.garralin.adf.dms.catalog.service;

/**
 * 管理图件节点收藏服务
 */
public interface FavoriteNodeService {

    /**
     * 添加收藏夹
     *
     * @param name 收藏夹名称
     * @param pid 在哪个收藏夹下创建
     * @return
     */
    String addFavoriteFolder(String name, String pid);

    /**
     * 编辑收藏夹
     *
     * @param nodeId 收藏夹id
     * @param name
     */
    void editFavoriteFolder(String nodeId, String name);

    /**
     * 添加收藏节点
     *
     * @param nodeId
     * @param folderId
     */
    void addFavoriteNode(String nodeId, String folderId);

    /**
     * 删除收藏夹
     *
     * @param nodeId 收藏夹id
     * @return
     */
    Integer deleteFavoriteFolder(String nodeId);

    /**
     * 移动收藏节点
     *
     * @param nodeId
     * @param targetFolder
     * @param sort
     */
    void moveFavoriteNode(String nodeId, String targetFolder, Integer sort);


}
