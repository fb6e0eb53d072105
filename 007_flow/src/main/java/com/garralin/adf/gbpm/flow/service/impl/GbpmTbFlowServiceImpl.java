/*
 * Stores and queries flow definition records through MyBatis-Plus, stamping ids, users and times
 * on each write and keeping a flow's variables and publish records in step with it. Filtered reads
 * copy a DTO into an entity and build a query from its non-empty fields, while queries that join
 * group data go to custom mapper methods. Removal deletes the flow's variables before the flow row
 * inside one transaction. Switching the main version clears the flag on the old main publish
 * record, sets it on the new one, then points the flow row at the new record, also in one
 * transaction.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.constant.FlowEntryStatus;
import com.garralin.adf.gbpm.flow.dto.TbFlowDto;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.mapper.GbpmTbFlowMapper;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowPublishService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowVarService;
import com.garralin.adf.gbpm.flow.utils.MyObjectUtil;
import com.garralin.adf.gbpm.flow.vo.FlowAndGroupVo;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

/**
 * 流程信息 服务实现类
 */
public class GbpmTbFlowServiceImpl extends ServiceImpl<GbpmTbFlowMapper, GbpmTbFlow> implements IGbpmTbFlowService {
    @Autowired
    SnowflakeIdWorker idWorker;
    @Autowired
    IGbpmTbFlowVarService flowVarService;
    @Autowired
    IGbpmTbFlowPublishService flowPublishService;

    @Override
    public List<GbpmTbFlow> getListByFilter(TbFlowDto filter) {
        // The DTO is copied into an entity so this method and getCountByFilter share one filter
        // builder; no sort is passed, so rows come back in database order.
        GbpmTbFlow filterNew = MyObjectUtil.copyTo(filter, GbpmTbFlow.class);
        QueryWrapper<GbpmTbFlow> qw = getQueryWrapperByFilter(filterNew,null);
        return baseMapper.selectList(qw);
    }

    @Override
    public Long getCountByFilter(TbFlowDto filter) {
        GbpmTbFlow filterNew = MyObjectUtil.copyTo(filter, GbpmTbFlow.class);
        QueryWrapper<GbpmTbFlow> qw = getQueryWrapperByFilter(filterNew,null);
        return baseMapper.selectCount(qw);
    }

    @Override
    public List<FlowAndGroupVo> getFlowListWithRelation(FlowAndGroupVo filter, String orderBy) {
        return baseMapper.getFlowListWithRelation(filter,orderBy);
    }

    @Override
    public Page<FlowAndGroupVo> getFlowPageWithRelation(FlowAndGroupVo filter,Integer pageNo,Integer pageSize, String orderBy) {
        // pageNo and pageSize go straight into a MyBatis-Plus Page, which the mapper fills with
        // the records and the total count.
        Page<FlowAndGroupVo> page = new Page<>(pageNo, pageSize);
        return baseMapper.getFlowPageWithRelation(page,filter,orderBy);
    }

    private QueryWrapper<GbpmTbFlow> getQueryWrapperByFilter(GbpmTbFlow filter, Sort sort) {
        QueryWrapper<GbpmTbFlow> qw = new QueryWrapper<GbpmTbFlow>();

        // Each condition is added only when its filter field is non-empty, so an empty filter
        // matches every row; only the process definition name uses LIKE, and every other field
        // needs an exact match.
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getId()), GbpmTbFlow::getId, filter.getId());
        qw.lambda().eq(ObjectUtils.isNotEmpty(filter.getGroupId()), GbpmTbFlow::getGroupId, filter.getGroupId());
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getCreateUserId()), GbpmTbFlow::getCreateUserId, filter.getCreateUserId());
        qw.lambda().like(StringUtils.isNotEmpty(filter.getProcDefName()), GbpmTbFlow::getProcDefName, filter.getProcDefName());
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getProcDefKey()), GbpmTbFlow::getProcDefKey, filter.getProcDefKey());
        qw.lambda().eq(ObjectUtils.isNotEmpty(filter.getStatus()), GbpmTbFlow::getStatus, filter.getStatus());

        if (sort != null && !sort.isEmpty()) {
            // Each sort property is passed to ORDER BY as a raw column name, so it has to be a
            // database column name rather than an entity field name.
            sort.stream().forEach(order ->
                    qw.orderBy(true, order.isAscending(), order.getProperty())
            );
        }
        return qw;
    }

    @Override
    public GbpmTbFlow add(GbpmTbFlow gbpmTbFlow, String userId) {
        // Ids are the "FD:" prefix followed by the snowflake number, for example
        // "FD:1234567890123".
        gbpmTbFlow.setId("FD:"+idWorker.nextId().toString());
        gbpmTbFlow.setUpdateUserId(userId);
        gbpmTbFlow.setCreateUserId(userId);
        // One Date object fills both timestamps, so a new record starts with equal create and
        // update times.
        Date now = new Date();
        gbpmTbFlow.setUpdateTime(now);
        gbpmTbFlow.setCreateTime(now);

        // 根据之后新增发布而变化的字段
        gbpmTbFlow.setStatus(FlowEntryStatus.UNPUBLISHED);

        // The caller gets back the same object, now carrying the generated id, the user fields and
        // the timestamps.
        baseMapper.insert(gbpmTbFlow);

        return gbpmTbFlow;
    }

    @Override
    public boolean update(GbpmTbFlow gbpmTbFlow, GbpmTbFlow originalGbpmTbFlow, String userId) {
        // Creator, create time, status and latest publish time are copied from the stored
        // original, so an edit cannot change the publish state or the creation data; only the
        // update user and update time are new.
        gbpmTbFlow.setUpdateUserId(userId);
        gbpmTbFlow.setCreateUserId(originalGbpmTbFlow.getCreateUserId());
        Date now = new Date();
        gbpmTbFlow.setStatus(originalGbpmTbFlow.getStatus());
        gbpmTbFlow.setUpdateTime(now);
        gbpmTbFlow.setCreateTime(originalGbpmTbFlow.getCreateTime());
        gbpmTbFlow.setLatestPublishTime(originalGbpmTbFlow.getLatestPublishTime());

        LambdaUpdateWrapper<GbpmTbFlow> luw = new LambdaUpdateWrapper<>();
        luw.eq(true, GbpmTbFlow::getId, gbpmTbFlow.getId());

        // Returns true only when exactly one row with this id changed; an unknown id gives false.
        return baseMapper.update(gbpmTbFlow, luw) == 1;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean remove(String id) {
        // Variables are removed first, inside the same transaction, so an exception while deleting
        // the flow row also rolls back the variable delete.
        flowVarService.removeByFlowId(id);
        return baseMapper.deleteById(id) == 1;
    }

    @Override
    public GbpmTbFlow getFlowByProcessDefinitionKey(String processDefinitionKey){
        GbpmTbFlow filter = new GbpmTbFlow();
        filter.setProcDefKey(processDefinitionKey);
        // The entity-based wrapper matches on the filter's non-null fields, here only the key;
        // selectOne throws if more than one row has that key.
        return baseMapper.selectOne(new LambdaQueryWrapper<>(filter));
    }

    @Override
    public List<GbpmTbFlowPublish> getFlowPublishList(String flowId) {
        GbpmTbFlowPublish filter = new GbpmTbFlowPublish();
        filter.setFlowId(flowId);
        LambdaQueryWrapper<GbpmTbFlowPublish> queryWrapper = new LambdaQueryWrapper<>(filter);
        // Returns the newest publish version first.
        queryWrapper.orderByDesc(GbpmTbFlowPublish::getPublishVersion);
        return flowPublishService.getBaseMapper().selectList(queryWrapper);
    }

    @Override
    public GbpmTbFlowPublish getFlowPublishById(String publishId) {
        return flowPublishService.getById(publishId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateFlowMainVersion(GbpmTbFlow flowEntry, GbpmTbFlowPublish newMainFlowPublish) {
        // Precondition: the flow must already point at an existing main publish record, because
        // that record's flag is cleared here without a null check.
        GbpmTbFlowPublish oldMainFlowPublish = flowPublishService.getById(flowEntry.getMainPublishId());
        oldMainFlowPublish.setMainVersion(0);
        flowPublishService.updateById(oldMainFlowPublish);

        // A MainVersion of 1 marks the main record and 0 marks any other record; the old record is
        // cleared before the new one is set, so the pair changes together within the transaction.
        newMainFlowPublish.setMainVersion(1);
        flowPublishService.updateById(newMainFlowPublish);

        // 更新主表
        GbpmTbFlow updatedEntry = new GbpmTbFlow();
        // A fresh entity carrying only the id, main publish id and latest publish time is used, so
        // updateById writes just those columns under MyBatis-Plus's default rule of skipping null
        // fields.
        updatedEntry.setId(flowEntry.getId());
        updatedEntry.setMainPublishId(newMainFlowPublish.getId());
        updatedEntry.setLatestPublishTime(flowEntry.getLatestPublishTime());
        baseMapper.updateById(updatedEntry);
    }
}
