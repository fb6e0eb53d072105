package com.garralin.adf.gbpm.flow.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.vo.FlowPublishVo;

import java.util.List;

/**
 * @Description 流程发布信息service
 */
public interface IGbpmTbFlowPublishService extends IService<GbpmTbFlowPublish> {
    /**
     * 新增流程发布信息
     *
     * @param flowPublish 流程发布实体
     * @param userName    用户名
     *
     * @return 发布新实体信息
     */
    GbpmTbFlowPublish saveNew(GbpmTbFlowPublish flowPublish, String userName);

    /**
     * 根据流程部署KEY，获取发布产生的流程实例
     *
     * @param procDefId 流程部署KEY
     *
     * @return 流程发布实体
     */
    GbpmTbFlowPublish getPublishByProcDefId(String procDefId);


    /**
     * 通过流程ID查询发布信息
     * @param flowId 流程ID
     * @return 流程发布信息列表
     */
    List<FlowPublishVo> getAllPublisByFlowId(String flowId);

    /**
     * Returns only a boxed Long count of the publish records for a flow. getAllPublisByFlowId
     * returns the records themselves.
     */
    Long getPublishCountByFlowId(String flowId);
}
