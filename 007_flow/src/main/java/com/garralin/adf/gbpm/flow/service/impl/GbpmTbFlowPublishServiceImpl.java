/*
 * Records flow publications. saveNew stamps an "FP:" id, the publish time and the publishing user
 * before insert. The lookups fetch a publication by process definition id, all publications of a
 * flow as view objects through a custom mapper query, or a flow's publication count.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.mapper.GbpmTbFlowPublishMapper;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowPublishService;
import com.garralin.adf.gbpm.flow.vo.FlowPublishVo;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 流程发布表 服务实现类
 * </p>
 *
 */
public class GbpmTbFlowPublishServiceImpl extends ServiceImpl<GbpmTbFlowPublishMapper, GbpmTbFlowPublish> implements IGbpmTbFlowPublishService {
    @Autowired
    SnowflakeIdWorker idWorker;

    @Override
    public GbpmTbFlowPublish saveNew(GbpmTbFlowPublish flowPublish, String userId) {
        flowPublish.setId("FP:" + idWorker.nextId().toString());
        flowPublish.setPublishTime(new Date());
        flowPublish.setPublishUserId(userId);

        baseMapper.insert(flowPublish);

        return flowPublish;
    }

    @Override
    public GbpmTbFlowPublish getPublishByProcDefId(String procDefId) {
        LambdaQueryWrapper<GbpmTbFlowPublish> lqw = new LambdaQueryWrapper<>();
        lqw.eq(true, GbpmTbFlowPublish::getProcDefId, procDefId);
        // Assumes one publication per process definition id; several matches make selectOne raise
        // an error.
        return baseMapper.selectOne(lqw);
    }

    @Override
    public List<FlowPublishVo> getAllPublisByFlowId(String flowId) {
        return baseMapper.getAllPublishByFlowId(flowId);
    }

    @Override
    public Long getPublishCountByFlowId(String flowId) {
        LambdaQueryWrapper<GbpmTbFlowPublish> lqw = new LambdaQueryWrapper<>();
        lqw.eq(true, GbpmTbFlowPublish::getFlowId, flowId);
        // Counts rows whose flow id equals the argument, giving zero when the flow was never
        // published.
        return baseMapper.selectCount(lqw);
    }
}
