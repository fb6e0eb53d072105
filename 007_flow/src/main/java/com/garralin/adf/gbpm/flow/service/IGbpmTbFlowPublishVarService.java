package com.garralin.adf.gbpm.flow.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublishVar;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowVar;

import java.util.List;

/**
 * 流程发布流程变量信息service
 */
public interface IGbpmTbFlowPublishVarService extends IService<GbpmTbFlowPublishVar> {


    /**
     * 批量插入发布变量记录
     *
     * @param variableList 发布流程变量信息列表
     * @param publishId    所属流程发布信息记录ID
     *
     * @return 插入是否成功
     */
    boolean batchInsertPublishVar(List<GbpmTbFlowVar> variableList, String publishId);

    /**
     * 新增流程发布时，新增对应的流程变量信息，并删除旧版本的数据
     *
     * @param variableList 发布流程变量信息
     * @param publishId    所属流程发布信息ID
     *
     * @return 插入是否成功
     */
    boolean batchInsertPublishVarAndClearOld(List<GbpmTbFlowVar> variableList, String publishId);

    /**
     * 根据发布Id获取详细流程变量信息
     *
     * @param publishId 发布信息ID
     *
     * @return 流程变量信息
     */
    List<GbpmTbFlowPublishVar> getPublishVariableListByPublishId(String publishId);

    /**
     * 根据发布Id删除流程变量信息
     *
     * @param publishId 发布信息记录ID
     *
     * @return 删除的变量条数
     */
    Integer deleteByPublishId(String publishId);
}
