package com.garralin.adf.gbpm.flow.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.garralin.adf.gbpm.flow.dto.FlowGroupDto;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowGroup;

import java.util.List;

import org.springframework.data.domain.Sort;

/**
 * 流程组信息Service
 */
public interface IGbpmTbFlowGroupService extends IService<GbpmTbFlowGroup> {

    /**
     * 判断是否存在同样的分组编码
     *
     * @return 存在同样的分组编码判断
     */
    boolean isExistSame(String groupCode, String groupId);

    /**
     * 新增流程组信息
     *
     * @param group    分组信息
     * @param userName 用户名
     *
     * @return 分组信息
     */
    GbpmTbFlowGroup saveNew(GbpmTbFlowGroup group, String userName);

    /**
     * 修改流程组信息
     *
     * @param flowGroup 新分组信息
     * @param originalFlowGroup 原分组信息
     * @param userName 用户名
     */
    boolean update(GbpmTbFlowGroup flowGroup, GbpmTbFlowGroup originalFlowGroup, String userName);

    /**
     * 删除流程组信息
     *
     * @param groupId 流程组ID
     */
    boolean remove(String groupId);

    /**
     * 根据业务系统分类编码，查询相关的流程信息列表
     *
     * @param groupCode 系统分类编码
     * @return 流程信息
     */
   GbpmTbFlowGroup getFlowGroupByGroupCode(String groupCode);

    /**
     * 条件查询流程分组信息
     *
     * @param filter    查询关键字
     * @param sort 排序字段
     *
     * @return 流程分组列表
     */
    List<GbpmTbFlowGroup> getFlowGroupList(FlowGroupDto filter, Sort sort);

    /**
     * 分页查询流程分组信息
     *
     * @param filter    查询关键字
     * @param pageNo    页码
     * @param pageSize  每页显示个数
     * @param sort 排序字段
     *
     * @return 分页对象
     */
    Page<GbpmTbFlowGroup> getFlowGroupPage(FlowGroupDto filter, Integer pageNo, Integer pageSize, Sort sort);
}
