/*
 * Reads and writes activity definition rows through the MyBatis-Plus base mapper. Each method
 * builds a LambdaQueryWrapper on the process definition id, deploy id, activity key or link
 * number. New rows get an "AD:"-prefixed id from the injected SnowflakeIdWorker before insert.
 * Lookups by process definition return one activity, a key-filtered list, a link-prefix list, or
 * all activities sorted by their order column.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.entity.GbpmTbActivites;
import com.garralin.adf.gbpm.flow.mapper.GbpmTbActivitesMapper;
import com.garralin.adf.gbpm.flow.service.IGbpmTbActivitesService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>
 * 流程环节定义表 服务实现类
 * </p>
 *
 */
public class GbpmTbActivitesServiceImpl extends ServiceImpl<GbpmTbActivitesMapper, GbpmTbActivites> implements IGbpmTbActivitesService {
    @Autowired
    SnowflakeIdWorker idWorker;

    @Override
    public GbpmTbActivites addNew(GbpmTbActivites gbpmTbActivites) {
        // The id is assigned here rather than by the database, so the entity passed in comes back
        // with its id filled in, and each call draws a fresh worker id.
        gbpmTbActivites.setId("AD:" + idWorker.nextId().toString());
        baseMapper.insert(gbpmTbActivites);

        return gbpmTbActivites;
    }

    @Override
    public void deleteByDeployId(String deployId) {
        LambdaQueryWrapper<GbpmTbActivites> lbq = new LambdaQueryWrapper<>();
        lbq.eq(GbpmTbActivites::getDeployId, deployId);
        // Removes every activity row whose deploy id equals the argument, whatever its process
        // definition.
        baseMapper.delete(lbq);
    }

    /**
     * 根据流程定义id查询出所有活动节点信息
     * @param procDefId 流程定义id
     * @return 节点信息列表
     */
    @Override
    public List<GbpmTbActivites> findActivitesByProcDefId(String procDefId) {
        LambdaQueryWrapper<GbpmTbActivites> lbq = new LambdaQueryWrapper<>();
        lbq.eq(GbpmTbActivites::getProcessDefId, procDefId);
        // Ascending activity order lets callers walk the nodes in their defined sequence.
        lbq.orderByAsc(GbpmTbActivites::getActivityOrder);
        return baseMapper.selectList(lbq);
    }

    /**
     * 按流程定义和节点定义id查询出当前节点信息
     * @param procDefId 流程定义id
     * @param taskDefKey 节点定义id
     * @return 节点信息
     */
    @Override
    public GbpmTbActivites findActivityByParam(String procDefId, String taskDefKey) {
        LambdaQueryWrapper<GbpmTbActivites> lbq = new LambdaQueryWrapper<>();
        lbq.eq(GbpmTbActivites::getProcessDefId, procDefId);
        lbq.eq(GbpmTbActivites::getActivityDefKey, taskDefKey);
        // selectOne expects at most one match, and MyBatis-Plus raises an error if this process
        // definition id and key pair matches several rows.
        return baseMapper.selectOne(lbq);
    }

    /**
     * 按流程定义获取多个输入节点信息
     * @param procDefId
     * @param taskDefKey
     * @return
     */
    @Override
    public List<GbpmTbActivites> findActivityListByParam(String procDefId, List<String> taskDefKey) {
        LambdaQueryWrapper<GbpmTbActivites> lbq = new LambdaQueryWrapper<>();
        lbq.eq(GbpmTbActivites::getProcessDefId, procDefId);
        lbq.in(GbpmTbActivites::getActivityDefKey, taskDefKey);
        return baseMapper.selectList(lbq);
    }

    /**
     * 按流程定义和连线编号前缀获取节点信息
     * @param procDefId
     * @param lineNo
     * @return
     */
    @Override
    public List<GbpmTbActivites> findActivityListByParam(String procDefId, String lineNo) {
        LambdaQueryWrapper<GbpmTbActivites> lbq = new LambdaQueryWrapper<>();
        lbq.eq(GbpmTbActivites::getProcessDefId, procDefId);
        // likeRight builds a prefix match: lineNo "L1" matches link numbers "L1", "L12" and
        // "L1-3", but not "XL1".
        lbq.likeRight(GbpmTbActivites::getLinkNo, lineNo);
        return baseMapper.selectList(lbq);
    }
}
