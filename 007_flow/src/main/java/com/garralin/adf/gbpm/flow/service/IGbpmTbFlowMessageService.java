package com.garralin.adf.gbpm.flow.service;

import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.IService;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowMessage;
import com.garralin.adf.gbpm.flow.vo.MessageSearchVo;

import java.util.List;

import org.springframework.data.domain.Sort;

/**
 * @Description 消息中心相关内容service接口
 *
 */
public interface IGbpmTbFlowMessageService extends IService<GbpmTbFlowMessage> {

    /**
     * 新增消息
     *
     * @param message 消息实体
     *
     * @return 消息实体
     */
    GbpmTbFlowMessage addNew(GbpmTbFlowMessage message);

    /**
     * 获取消息详情
     *
     * @param messageId 消息Id
     *
     * @return 消息详情
     */
    GbpmTbFlowMessage getMessageDetail(String  messageId);

    /**
     * 分页查询消息
     *
     * @param search   查询提交
     * @param pageNo   页码
     * @param pageSize 每页显示个数
     * @param sort 排序字段
     * @return 分页对象
     */
    Page<GbpmTbFlowMessage> findPageMessageByParams(MessageSearchVo search, Integer pageNo, Integer pageSize, Sort sort);

    /**
     * 查阅流程信息，传入ID为空则查阅所有
     *
     * @param messageIds 需要修改状态的待查阅消息的ID列表
     */
    void readMessage(List<String> messageIds);


    /**
     * 删除消息
     *
     * @param messageId 消息ID
     */
    void deleteMessage(String  messageId);


}
