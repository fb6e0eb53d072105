package com.garralin.adf.gbpm.flow.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowVar;

import java.util.List;
import java.util.Set;

import org.springframework.data.domain.Sort;

/**
 * 流程变量service
 */
public interface IGbpmTbFlowVarService extends IService<GbpmTbFlowVar> {

    /**
     * 新增流程变量
     *
     * @param var      流程变量实体
     * @param userName 操作人
     *
     * @return 返回操作后的实体
     */
    GbpmTbFlowVar saveNew(GbpmTbFlowVar var, String userName);

    /**
     * 更新流程变量信息
     *
     * @param flowVariable   新变量
     * @param originalFlowVariable   原变量
     * @param userName 操作人
     *
     * @return 是否修改成功
     */
    boolean update(GbpmTbFlowVar flowVariable, GbpmTbFlowVar originalFlowVariable, String userName);

    /**
     * 删除流程变量
     *
     * @param varId 变量Id
     *
     * @return 是否删除成功
     */
    boolean remove(String varId);

    /**
     * 删除流程对应的变量
     *
     * @param flowId 流程ID
     */
    void removeByFlowId(String flowId);

    /**
     * 根据流程ID，获取流程变量列表
     *
     * @param flowId 流程Id
     *
     * @return 流程变量实体
     */
    List<GbpmTbFlowVar> getFlowVariableListByFlowId(String flowId);

    /**
     * 分页查询流程变量
     *
     * @param filter   查询关键字
     * @param pageNo   页码
     * @param pageSize 每页显示个数
     * @param sort 排序字段
     *
     * @return 分页对象
     */
    Page<GbpmTbFlowVar> getFlowVarPageByFilter(GbpmTbFlowVar filter, Integer pageNo, Integer pageSize, Sort sort);

    /**
     * 根据流程变量Id集合，获取流程变量列表
     *
     * @param varIds 流程变量Id集合
     *
     * @return 流程变量列表
     */
    List<GbpmTbFlowVar> getInList(Set<String> varIds);

}
