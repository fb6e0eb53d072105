package com.garralin.adf.gbpm.flow.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.garralin.adf.gbpm.flow.entity.GbpmTbActivites;

import java.util.List;

/**
 * 工作流程活动实例节点service接口
 */
public interface IGbpmTbActivitesService extends IService<GbpmTbActivites> {

    /**
     * 保存相关流程部署的节点信息
     *
     * @param activites 流程节点模型
     */
    GbpmTbActivites addNew(GbpmTbActivites activites);

    /**
     * 删除相关的流程节点信息
     *
     * @param deploymentId 流程发布ID
     */
    void deleteByDeployId(String deploymentId);

    /**
     * 获取流程模型全部节点信息
     *
     * @param procDefId 流程模型ID
     *
     * @return 流程相关节点
     */
    List<GbpmTbActivites> findActivitesByProcDefId(String procDefId);

    /**
     * 根据流程ID，节点ID，查询流程节点数据
     *
     * @param procDefId  流程部署ID
     * @param activityId 节点ID
     *
     * @return 流程节点实体
     */
    GbpmTbActivites findActivityByParam(String procDefId, String activityId);

    /**
     * 根据流程ID，节点ID，查询流程节点数据
     *
     * @param procDefId   流程部署ID
     * @param nodeCodeIds 节点ID列表
     *
     * @return 流程节点实体
     */
    List<GbpmTbActivites> findActivityListByParam(String procDefId, List<String> nodeCodeIds);

    /**
     * 根据流程ID，连线编号前缀，查询流程节点实体列表
     *
     * @param procDefId 流程部署ID
     * @param lineNo  连线编号前缀
     *
     * @return 流程节点实体列表
     */
    List<GbpmTbActivites> findActivityListByParam(String procDefId, String lineNo);
}
