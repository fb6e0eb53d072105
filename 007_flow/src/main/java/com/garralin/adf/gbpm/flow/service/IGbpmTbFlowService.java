package com.garralin.adf.gbpm.flow.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.garralin.adf.gbpm.flow.dto.TbFlowDto;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlow;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowPublish;
import com.garralin.adf.gbpm.flow.vo.FlowAndGroupVo;

import java.util.List;

/**
 * @Description 工作流程related service层
 *
 */
public interface IGbpmTbFlowService extends IService<GbpmTbFlow> {

    /**
     * 条件查询流程信息表
     *
     * @param filter 流程信息表搜索条件
     *
     * @return 返回搜索后的流程列表
     */
    List<GbpmTbFlow> getListByFilter(TbFlowDto filter);

    /**
     * 根据筛选条件获取流程数量
     *
     * @param filter 流程查询条件
     *
     * @return 返回流程数量
     */
    Long getCountByFilter(TbFlowDto filter);

    /**
     * 根据筛选条件，获取所有的流程(包含流程组信息)
     *
     * @param query 搜索条件（过滤条件）
     *
     * @return 筛选结果
     */
    List<FlowAndGroupVo> getFlowListWithRelation(FlowAndGroupVo query, String orderBy);

    /**
     * 分页查询流程（包含流程组分组信息）
     *
     * @param query    查询参数
     * @param pageNo   页码
     * @param pageSize 每页显示个数
     * @param orderBy   排序字段（可带 asc/desc）
     *
     * @return 分页对象
     */
    Page<FlowAndGroupVo> getFlowPageWithRelation(FlowAndGroupVo query, Integer pageNo, Integer pageSize, String orderBy);

    /**
     * 添加流程内容
     *
     * @param flow     流程实体
     * @param userName 操作人
     *
     * @return 返回新同级ID等值的实体
     */
    GbpmTbFlow add(GbpmTbFlow flow, String userName);

    /**
     * 更新流程
     *
     * @param gbpmTbFlow  新流程信息
     * @param originalGbpmTbFlow  原流程信息
     * @param userName 操作人
     */
    boolean update(GbpmTbFlow gbpmTbFlow, GbpmTbFlow originalGbpmTbFlow, String userName);

    /**
     * 删除流程
     *
     * @param flowId 流程ID
     */
    boolean remove(String flowId);

    /**
     * 根据流程定义的key值，获取流程实体
     *
     * @param code 流程key值
     *
     * @return 流程实体
     */
    GbpmTbFlow getFlowByProcessDefinitionKey(String code);

    /**
     * 根据流程ID获取流程发布信息
     *
     * @param flowId 流程ID
     *
     * @return 发布信息
     */
    List<GbpmTbFlowPublish> getFlowPublishList(String flowId);

    /**
     * 根据发布id查询到流程发布详情
     *
     * @param publishId 流程发布Id
     */
    GbpmTbFlowPublish getFlowPublishById(String publishId);

    /**
     * Has the same signature as GbpmFlowService.updateFlowMainVersion: a flow plus one of its
     * publish records. It returns void and declares no checked exception, so callers learn of a
     * failure only through an unchecked exception.
     */
    void updateFlowMainVersion(GbpmTbFlow flow, GbpmTbFlowPublish flowPublish);
}
