/*
 * Keeps the environment variables attached to a publication. Flow variables are turned into
 * publication variable rows, each given an "FPV:" id and the publication id, and inserted one by
 * one. One insert method appends rows, the other first deletes the publication's existing rows;
 * the remaining methods read or delete by publication id.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import cn.hutool.core.collection.CollUtil;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublishVar;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowVar;
import com.garralin.adf.gbpm.flow.mapper.GbpmTbFlowPublishVarMapper;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowPublishVarService;
import com.garralin.adf.gbpm.flow.utils.MyObjectUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 流程发布环境变量表 服务实现类
 * </p>
 *
 */
public class GbpmTbFlowPublishVarServiceImpl extends ServiceImpl<GbpmTbFlowPublishVarMapper, GbpmTbFlowPublishVar> implements IGbpmTbFlowPublishVarService {
    @Autowired
    SnowflakeIdWorker idWorker;

    @Override
    public boolean batchInsertPublishVar(List<GbpmTbFlowVar> varList, String publishId) {
        // A null or empty list returns false and inserts nothing.
        if (CollUtil.isEmpty(varList)) {
            return false;
        }

        List<GbpmTbFlowPublishVar> entryPublishVariableList = MyObjectUtil.copyCollectionTo(varList, GbpmTbFlowPublishVar.class);
        for (GbpmTbFlowPublishVar tbFlowPublishVar : entryPublishVariableList) {
            // Whatever id the converted object holds is replaced, so each row gets a fresh worker
            // id.
            tbFlowPublishVar.setId("FPV:" + idWorker.nextId().toString());
            tbFlowPublishVar.setFlowPublishId(publishId);
            baseMapper.insert(tbFlowPublishVar);
        }
        return true;
    }

    @Override
    public boolean batchInsertPublishVarAndClearOld(List<GbpmTbFlowVar> varList, String publishId) {
        // The emptiness check runs before the delete, so passing no variables leaves the
        // publication's existing rows untouched and returns false instead of clearing them.
        if (CollUtil.isEmpty(varList)) {
            return false;
        }

        LambdaQueryWrapper<GbpmTbFlowPublishVar> lqw = new LambdaQueryWrapper<>();
        lqw.eq(true, GbpmTbFlowPublishVar::getFlowPublishId, publishId);
        // Old rows are removed before inserting, so three old variables and two new ones leave
        // exactly the two new rows.
        baseMapper.delete(lqw);

        List<GbpmTbFlowPublishVar> entryPublishVariableList = MyObjectUtil.copyCollectionTo(varList, GbpmTbFlowPublishVar.class);
        for (GbpmTbFlowPublishVar tbFlowPublishVar : entryPublishVariableList) {
            tbFlowPublishVar.setId("FPV:" + idWorker.nextId().toString());
            tbFlowPublishVar.setFlowPublishId(publishId);
            baseMapper.insert(tbFlowPublishVar);
        }
        return true;
    }

    @Override
    public List<GbpmTbFlowPublishVar> getPublishVariableListByPublishId(String publishId) {
        LambdaQueryWrapper<GbpmTbFlowPublishVar> lqw = new LambdaQueryWrapper<>();
        lqw.eq(GbpmTbFlowPublishVar::getFlowPublishId, publishId);
        return baseMapper.selectList(lqw);
    }

    @Override
    public Integer deleteByPublishId(String publishId) {
        LambdaQueryWrapper<GbpmTbFlowPublishVar> lqw = new LambdaQueryWrapper<>();
        lqw.eq(GbpmTbFlowPublishVar::getFlowPublishId, publishId);
        // Returns the number of rows deleted, or zero if the publication had no variables.
        return baseMapper.delete(lqw);
    }
}
