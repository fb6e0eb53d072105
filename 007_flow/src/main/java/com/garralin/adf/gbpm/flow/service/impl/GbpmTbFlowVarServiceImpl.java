/*
 * Manages flow variable records through MyBatis-Plus. New variables get an "FV:" id plus user and
 * time fields, and updates keep the stored creator and create time. Variables can be deleted one
 * at a time or all at once for a flow. Reads fetch them by flow, by a set of ids, or by a filter
 * with paging and sorting; the filter adds a condition only for each non-empty field.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowVar;
import com.garralin.adf.gbpm.flow.mapper.GbpmTbFlowVarMapper;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowVarService;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;

/**
 * 流程变量信息 服务实现类
 */
public class GbpmTbFlowVarServiceImpl extends ServiceImpl<GbpmTbFlowVarMapper, GbpmTbFlowVar> implements IGbpmTbFlowVarService {
    @Autowired
    SnowflakeIdWorker idWorker;
    @Override
    public GbpmTbFlowVar saveNew(GbpmTbFlowVar flowVariable, String userId) {
        // Ids follow the same pattern as flows: the "FV:" prefix followed by the snowflake number.
        flowVariable.setId("FV:"+idWorker.nextId().toString());
        flowVariable.setUpdateUserId(userId);
        flowVariable.setCreateUserId(userId);
        Date now = new Date();
        flowVariable.setUpdateTime(now);
        flowVariable.setCreateTime(now);
        baseMapper.insert(flowVariable);
        return flowVariable;
    }

    @Override
    public boolean update(GbpmTbFlowVar flowVariable,GbpmTbFlowVar originalFlowVariable, String userId) {
        flowVariable.setUpdateUserId(userId);
        Date now = new Date();
        flowVariable.setUpdateTime(now);
        // Creator and create time are taken from the stored original, so an update never changes
        // them.
        flowVariable.setCreateTime(originalFlowVariable.getCreateTime());
        flowVariable.setCreateUserId(originalFlowVariable.getCreateUserId());

        LambdaUpdateWrapper<GbpmTbFlowVar> luw = new LambdaUpdateWrapper<>();
        luw.eq(true, GbpmTbFlowVar::getId, flowVariable.getId());

        // Returns true only when exactly one row matched the id.
        return baseMapper.update(flowVariable, luw) == 1;
    }

    @Override
    public boolean remove(String variableId) {
        // Returns false when no row has this id.
        return baseMapper.deleteById(variableId) == 1;
    }

    @Override
    public void removeByFlowId(String flowId) {
        LambdaQueryWrapper<GbpmTbFlowVar> lqw = new LambdaQueryWrapper<>();
        // Deletes every variable of the flow, and no match is not an error;
        // GbpmTbFlowServiceImpl.remove calls this before it deletes the flow row.
        lqw.eq(true, GbpmTbFlowVar::getFlowId, flowId);
        baseMapper.delete(lqw);
    }

    @Override
    public List<GbpmTbFlowVar> getFlowVariableListByFlowId(String flowId) {
        LambdaQueryWrapper<GbpmTbFlowVar> lqw = new LambdaQueryWrapper<>();
        lqw.eq(true, GbpmTbFlowVar::getFlowId, flowId);
        return baseMapper.selectList(lqw);
    }

    @Override
    public Page<GbpmTbFlowVar> getFlowVarPageByFilter(GbpmTbFlowVar filter,Integer pageNo, Integer pageSize, Sort sort) {
        QueryWrapper<GbpmTbFlowVar> qw = getQueryWrapperByFilter(filter,sort);

        // The returned page carries both the records for pageNo and the total count for the
        // filter.
        Page<GbpmTbFlowVar> page = new Page<>(pageNo, pageSize);

        return baseMapper.selectPage(page,qw);
    }

    @Override
    public List<GbpmTbFlowVar> getInList(Set<String> idValues) {
        // An empty or null set returns an empty list without querying, which keeps an empty IN
        // list out of the SQL.
        if(idValues==null||idValues.isEmpty()){
            return new LinkedList<>();
        }else {
            QueryWrapper<GbpmTbFlowVar> queryWrapper = new QueryWrapper<>();
            queryWrapper.lambda().in(GbpmTbFlowVar::getId, idValues);

            return baseMapper.selectList(queryWrapper);
        }
    }

    private QueryWrapper<GbpmTbFlowVar> getQueryWrapperByFilter(GbpmTbFlowVar filter, Sort sort) {
        QueryWrapper<GbpmTbFlowVar> qw = new QueryWrapper<GbpmTbFlowVar>();

        // Only the show name uses LIKE and every other field needs an exact match; a filter with
        // all fields empty matches every row.
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getId()), GbpmTbFlowVar::getId, filter.getId());
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getFlowId()), GbpmTbFlowVar::getFlowId, filter.getFlowId());
        qw.lambda().like(StringUtils.isNotEmpty(filter.getShowName()), GbpmTbFlowVar::getShowName, filter.getShowName());
        qw.lambda().eq(ObjectUtils.isNotEmpty(filter.getVariableName()), GbpmTbFlowVar::getVariableName, filter.getVariableName());
        qw.lambda().eq(ObjectUtils.isNotEmpty(filter.getVariableType()), GbpmTbFlowVar::getVariableType, filter.getVariableType());

        if (sort != null && !sort.isEmpty()) {
            // Sort properties become raw ORDER BY column names, so they have to name database
            // columns.
            sort.stream().forEach(order ->
                    qw.orderBy(true, order.isAscending(), order.getProperty())
            );
        }
        return qw;
    }

}
