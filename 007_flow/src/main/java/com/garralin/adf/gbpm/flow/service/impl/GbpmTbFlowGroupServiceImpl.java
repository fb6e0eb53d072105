/*
 * Manages flow group rows: duplicate-code checks, lookup by code, create, update, delete, and
 * filtered list or page queries. Create and update stamp the acting user and times, and update
 * carries the creator and creation time over from the original row the caller loaded. Both run in
 * a transaction that rolls back on any exception. List and page queries share one private wrapper
 * builder, so a filter or sort rule added there applies to both.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.dto.FlowGroupDto;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowGroup;
import com.garralin.adf.gbpm.flow.mapper.GbpmTbFlowGroupMapper;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowGroupService;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 流程分组表 服务实现类
 * </p>
 *
 */
public class GbpmTbFlowGroupServiceImpl extends ServiceImpl<GbpmTbFlowGroupMapper, GbpmTbFlowGroup> implements IGbpmTbFlowGroupService {
    @Autowired
    SnowflakeIdWorker idWorker;

    @Override
    public boolean isExistSame(String code, String id) {
        LambdaQueryWrapper<GbpmTbFlowGroup> lqw = new LambdaQueryWrapper<>();
        // The id exclusion applies only when an id is given. With an empty id (creating), any
        // group with this code counts as a duplicate. With id "FG:7" (editing), group FG:7 itself
        // is ignored, so it can keep its own code.
        lqw.ne(StringUtils.isNotEmpty(id), GbpmTbFlowGroup::getId, id);
        lqw.eq(GbpmTbFlowGroup::getGroupCode, code);
        return baseMapper.selectCount(lqw) > 0;
    }

    @Override
    public GbpmTbFlowGroup getFlowGroupByGroupCode(String code) {
        LambdaQueryWrapper<GbpmTbFlowGroup> lqw = new LambdaQueryWrapper<>();
        lqw.eq(GbpmTbFlowGroup::getGroupCode, code);
        // Group codes are expected to be unique; more than one match makes selectOne raise an
        // error.
        return baseMapper.selectOne(lqw);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public GbpmTbFlowGroup saveNew(GbpmTbFlowGroup flowGroup, String userId) {
        flowGroup.setId("FG:" + idWorker.nextId().toString());
        flowGroup.setUpdateUserId(userId);
        flowGroup.setCreateUserId(userId);

        Date now = new Date();
        flowGroup.setUpdateTime(now);
        flowGroup.setCreateTime(now);

        baseMapper.insert(flowGroup);

        return flowGroup;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean update(GbpmTbFlowGroup flowGroup, GbpmTbFlowGroup originalFlowGroup, String userId) {
        flowGroup.setUpdateUserId(userId);
        // Creator and creation time come from originalFlowGroup, so whatever the caller put in
        // those fields of flowGroup is overwritten.
        flowGroup.setCreateUserId(originalFlowGroup.getCreateUserId());
        flowGroup.setUpdateTime(new Date());
        flowGroup.setCreateTime(originalFlowGroup.getCreateTime());

        String id = flowGroup.getId();
        LambdaUpdateWrapper<GbpmTbFlowGroup> luw = new LambdaUpdateWrapper<>();
        luw.eq(true, GbpmTbFlowGroup::getId, id);
        // True only when exactly one row with the group's id was changed; an unknown id changes
        // zero rows and gives false.
        return baseMapper.update(flowGroup, luw) == 1;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public boolean remove(String groupId) {
        // Returns false, rather than throwing, when no row has this id.
        return baseMapper.deleteById(groupId) == 1;
    }

    @Override
    public List<GbpmTbFlowGroup> getFlowGroupList(FlowGroupDto filter, Sort sort) {
        QueryWrapper<GbpmTbFlowGroup> qw = getQueryWrapperByFilter(filter, sort);
        return baseMapper.selectList(qw);
    }

    @Override
    public Page<GbpmTbFlowGroup> getFlowGroupPage(FlowGroupDto filter, Integer pageNo, Integer pageSize, Sort sort) {
        QueryWrapper<GbpmTbFlowGroup> qw = getQueryWrapperByFilter(filter, sort);
        // pageNo counts from 1, so pageNo 2 with pageSize 10 fetches matches 11 to 20.
        Page<GbpmTbFlowGroup> page = new Page<>(pageNo, pageSize);
        return baseMapper.selectPage(page, qw);
    }

    private QueryWrapper<GbpmTbFlowGroup> getQueryWrapperByFilter(FlowGroupDto filter, Sort sort){
        QueryWrapper<GbpmTbFlowGroup> qw = new QueryWrapper<>();
        // Each condition is added only when its filter field is non-empty. Name and code use LIKE
        // substring matching, while id and show order match exactly. An empty filter yields an
        // unfiltered query.
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getId()), GbpmTbFlowGroup::getId, filter.getId());
        qw.lambda().like(StringUtils.isNotEmpty(filter.getGroupName()), GbpmTbFlowGroup::getGroupName, filter.getGroupName());
        qw.lambda().like(StringUtils.isNotEmpty(filter.getGroupCode()), GbpmTbFlowGroup::getGroupCode, filter.getGroupCode());
        qw.lambda().eq(ObjectUtils.isNotEmpty(filter.getShowOrder()), GbpmTbFlowGroup::getShowOrder, filter.getShowOrder());

        // The property is used as a raw column name, so it must be the database column, such as
        // "show_order". Anything with spaces or symbols, such as "show_order desc", is dropped
        // silently, and the kept orders apply in the sequence given.
        if (sort != null && !sort.isEmpty()) {
            // 排序列直接拼入 SQL，只接受字段名形式，避免注入
            sort.stream()
                    .filter(order -> order.getProperty().matches("[A-Za-z0-9_]+"))
                    .forEach(order -> qw.orderBy(true, order.isAscending(), order.getProperty()));
        }
        return qw;
    }
}
