package com.garralin.adf.gbpm.flow.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;

import java.util.List;
import java.util.Set;

/**
 * Task comments (approval opinions) stored on top of the generic CRUD from the MyBatis-Plus
 * IService. Lookups are keyed by process instance, node definition key, task id or multi-instance
 * parent task id.
 */
public interface IGbpmTbTaskCommentService extends IService<GbpmTbTaskComment> {
    GbpmTbTaskComment saveNew(GbpmTbTaskComment taskComment);

    /**
     * 获取流程实例的任务评论列表
     * @param procInstId
     * @return
     */
    List<GbpmTbTaskComment> getFlowTaskCommentList(String procInstId);

    /**
     * 按任务id集合获取审批意见列表
     * @return
     */
    List<GbpmTbTaskComment> getFlowTaskCommentListByTaskIds(Set<String> taskIds);

    /**
     * 获取流程实例的某个节点上的任务评论列表
     * @param procInstId
     * @param taskDefKey
     * @return
     */
    List<GbpmTbTaskComment> getFlowTaskCommentListByTaskKey(String procInstId, String taskDefKey);

    /**
     * 获取流程实例的某个节点上最新的任务评论
     * @param procInstId
     * @param taskDefKey
     * @return
     */
    GbpmTbTaskComment getLatestFlowTaskComment(String procInstId, String taskDefKey);

    /**
     * 删除流程实例的任务评论
     * @param procInstId
     */
    void deleteCommentByProcInstId(String procInstId);

    /**
     * 获取流程实例最后完成的任务意见
     * @param procInstId
     * @param state
     * @return
     */
    GbpmTbTaskComment getLastFinishTaskComment(String procInstId, Integer state);

    /**
     * 更新任务评论
     * @return
     */
    boolean updateTaskComment(GbpmTbTaskComment scopeTaskComment);

    /**
     * Single-comment lookup by task id. It is the counterpart of deleteCommentByTaskId.
     */
    GbpmTbTaskComment getTaskCommentByTaskId(String taskId);

    /**
     * 获取多任务父任务id下所有task的评论
     * @param parentTaskId
     * @return
     */
    List<GbpmTbTaskComment> getTaskCommentByParentTaskId(String parentTaskId);

    /**
     * 删除任务的评论
     * @param taskId
     */
    void deleteCommentByTaskId(String taskId);
}
