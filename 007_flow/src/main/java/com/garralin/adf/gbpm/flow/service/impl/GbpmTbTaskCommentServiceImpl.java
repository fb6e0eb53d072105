/*
 * Stores and reads task comment records through MyBatis-Plus, keyed by task, parent task, process
 * instance and task key. New comments get a "TC:" id and a creation time. Reads sort by creation
 * time or end time to return either a full list or only the latest entry. Deletes clear every
 * comment of a process instance or of a single task.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.mapper.GbpmTbTaskCommentMapper;
import com.garralin.adf.gbpm.flow.service.IGbpmTbTaskCommentService;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class GbpmTbTaskCommentServiceImpl extends ServiceImpl<GbpmTbTaskCommentMapper, GbpmTbTaskComment> implements IGbpmTbTaskCommentService {
    @Autowired
    SnowflakeIdWorker idWorker;

    /**
     * 保存流程评论
     *
     * @param flowTaskComment 流程评论
     */
    @Override
    public GbpmTbTaskComment saveNew(GbpmTbTaskComment flowTaskComment) {
        // Only the id and create time are filled in here; no user fields are set, unlike the flow
        // and variable services.
        flowTaskComment.setId("TC:"+idWorker.nextId().toString());
        flowTaskComment.setCreateTime(new Date());
        baseMapper.insert(flowTaskComment);
        return flowTaskComment;
    }

    @Override
    public boolean updateTaskComment(GbpmTbTaskComment updateTaskComment) {
        LambdaUpdateWrapper<GbpmTbTaskComment> luw = new LambdaUpdateWrapper<>();
        // Only the entity's non-null fields are written under MyBatis-Plus defaults, so null
        // fields on updateTaskComment leave their columns unchanged; returns true only if exactly
        // one row changed.
        luw.eq(GbpmTbTaskComment::getId, updateTaskComment.getId());

        return baseMapper.update(updateTaskComment, luw) == 1;
    }

    @Override
    public GbpmTbTaskComment getTaskCommentByTaskId(String taskId) {
        LambdaQueryWrapper<GbpmTbTaskComment> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(GbpmTbTaskComment::getTaskId, taskId);

        // selectOne expects at most one comment per task id and throws if it finds more.
        return baseMapper.selectOne(lambdaQueryWrapper);
    }

    @Override
    public List<GbpmTbTaskComment> getTaskCommentByParentTaskId(String parentId) {
        LambdaQueryWrapper<GbpmTbTaskComment> lambdaQueryWrapper = new LambdaQueryWrapper<>();
        lambdaQueryWrapper.eq(GbpmTbTaskComment::getParentTaskId, parentId);

        return baseMapper.selectList(lambdaQueryWrapper);
    }

    /**
     * 获取流程评论列表
     *
     * @param processInstanceId 流程实例id
     */
    @Override
    public List<GbpmTbTaskComment> getFlowTaskCommentList(String processInstanceId) {
        LambdaQueryWrapper<GbpmTbTaskComment> queryWrapper = new LambdaQueryWrapper<>();
        // Oldest first here, whereas the task-key queries below return the newest first.
        queryWrapper.eq(GbpmTbTaskComment::getProcInstId, processInstanceId);
        queryWrapper.orderByAsc(GbpmTbTaskComment::getCreateTime);
        return baseMapper.selectList(queryWrapper);
    }

    @Override
    public GbpmTbTaskComment getLastFinishTaskComment(String processInstanceId, Integer state) {
        LambdaQueryWrapper<GbpmTbTaskComment> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(GbpmTbTaskComment::getProcInstId, processInstanceId);
        // gt is strict, so with state 1 only rows whose task state is 2 or more qualify. The raw
        // "limit 1" is appended as SQL text, so this query relies on a database that accepts
        // LIMIT.
        queryWrapper.gt(GbpmTbTaskComment::getTaskState, state);
        queryWrapper.orderByDesc(GbpmTbTaskComment::getEndTime).last("limit 1");
        return baseMapper.selectOne(queryWrapper);
    }

    /**
     * 批量获取流程评论列表
     *
     * @param taskIdSet taskIdSet
     */
    @Override
    public List<GbpmTbTaskComment> getFlowTaskCommentListByTaskIds(Set<String> taskIdSet) {
        // The whole id set goes into a single IN clause; results are ordered newest first.
        LambdaQueryWrapper<GbpmTbTaskComment> queryWrapper = new LambdaQueryWrapper<GbpmTbTaskComment>()
                .in(GbpmTbTaskComment::getTaskId, taskIdSet);
        queryWrapper.orderByDesc(GbpmTbTaskComment::getCreateTime);
        return baseMapper.selectList(queryWrapper);
    }

    /**
     * 获取批注集合
     *
     * @param processInstanceId 流程实例id
     * @param taskKey 流程节点key
     */
    @Override
    public List<GbpmTbTaskComment> getFlowTaskCommentListByTaskKey(String processInstanceId, String taskKey) {
        LambdaQueryWrapper<GbpmTbTaskComment> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(GbpmTbTaskComment::getProcInstId, processInstanceId);
        queryWrapper.eq(GbpmTbTaskComment::getTaskKey, taskKey);
        queryWrapper.orderByDesc(GbpmTbTaskComment::getCreateTime);
        return baseMapper.selectList(queryWrapper);
    }

    /**
     * 获取流程最近一条批注
     *
     * @param processInstanceId 流程实例id
     * @param taskDefinitionKey 流程节点key
     */
    @Override
    public GbpmTbTaskComment getLatestFlowTaskComment(String processInstanceId, String taskDefinitionKey) {
        LambdaQueryWrapper<GbpmTbTaskComment> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(GbpmTbTaskComment::getProcInstId, processInstanceId);
        queryWrapper.eq(GbpmTbTaskComment::getTaskKey, taskDefinitionKey);
        queryWrapper.orderByDesc(GbpmTbTaskComment::getCreateTime);
        // Asks for page 1 with size 1 so that only the newest matching row is fetched; an empty
        // page returns null.
        IPage<GbpmTbTaskComment> pageData = baseMapper.selectPage(new Page<>(1, 1), queryWrapper);
        return CollUtil.isEmpty(pageData.getRecords()) ? null : pageData.getRecords().get(0);
    }

    /**
     * 根据流程实例id,删除流程批注
     *
     * @param processInstanceId 流程实例id
     */
    @Override
    public void deleteCommentByProcInstId(String processInstanceId) {
        LambdaQueryWrapper<GbpmTbTaskComment> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(GbpmTbTaskComment::getProcInstId, processInstanceId);
        // Deletes every comment of the process instance; no match is not an error.
        baseMapper.delete(queryWrapper);
    }

    /**
     * 删除流程批注
     *
     * @param taskId 任务id
     */
    @Override
    public void deleteCommentByTaskId(String taskId) {
        LambdaQueryWrapper<GbpmTbTaskComment> queryWrapper = new LambdaQueryWrapper<>();
        queryWrapper.eq(GbpmTbTaskComment::getTaskId, taskId);
        // Deletes every comment recorded for this task id.
        baseMapper.delete(queryWrapper);
    }

}
