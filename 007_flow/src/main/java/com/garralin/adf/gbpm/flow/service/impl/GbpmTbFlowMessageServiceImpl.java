/*
 * Stores and queries flow reminder messages that carry a read flag, 0 on creation and 1 once read.
 * getMessageDetail loads one message and, on first view, calls readMessage to persist the flag, so
 * opening a message is what marks it read. Paged search builds its conditions in
 * getQueryWrapperByFilter from the search VO, adding each one only when that field is set.
 */
package com.garralin.adf.gbpm.flow.service.impl;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.conditions.update.UpdateWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.garralin.adf.gbpm.flow.component.SnowflakeIdWorker;
import com.garralin.adf.gbpm.flow.entity.GbpmTbFlowMessage;
import com.garralin.adf.gbpm.flow.mapper.GbpmTbFlowMessageMapper;
import com.garralin.adf.gbpm.flow.service.IGbpmTbFlowMessageService;
import com.garralin.adf.gbpm.flow.vo.MessageSearchVo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;

/**
 * <p>
 * 流程提醒表 服务实现类
 * </p>
 *
 */
public class GbpmTbFlowMessageServiceImpl extends ServiceImpl<GbpmTbFlowMessageMapper, GbpmTbFlowMessage> implements IGbpmTbFlowMessageService {
    @Autowired
    SnowflakeIdWorker idWorker;

    @Override
    public GbpmTbFlowMessage addNew(GbpmTbFlowMessage gbpmTbFlowMessage) {
        // New messages get an "MSG:" id, the current time as creation time and the unread flag,
        // overriding anything the caller set in those fields.
        gbpmTbFlowMessage.setId("MSG:" + idWorker.nextId().toString());
        gbpmTbFlowMessage.setCreateTime(new Date());
        gbpmTbFlowMessage.setReaded(0);
        baseMapper.insert(gbpmTbFlowMessage);

        return gbpmTbFlowMessage;
    }

    @Override
    public GbpmTbFlowMessage getMessageDetail(String messageId) {
        GbpmTbFlowMessage gbpmTbFlowMessage = baseMapper.selectById(messageId);
        // Only an unread message triggers a database write; re-opening a read message costs just
        // the select.
        if (gbpmTbFlowMessage.getReaded() == 0) {
            List<String> ls = new ArrayList<>();
            ls.add(messageId);
            readMessage(ls);

            // The in-memory copy is updated too, so the returned object shows the message as read
            // without reloading it.
            gbpmTbFlowMessage.setReaded(1);
        }
        return gbpmTbFlowMessage;
    }

    @Override
    public Page<GbpmTbFlowMessage> findPageMessageByParams(MessageSearchVo filter, Integer pageNo, Integer pageSize, Sort sort) {
        QueryWrapper<GbpmTbFlowMessage> qw = getQueryWrapperByFilter(filter, sort);
        // pageNo counts from 1, so pageNo 3 with pageSize 20 returns matches 41 to 60 in the
        // requested order.
        Page<GbpmTbFlowMessage> page = new Page<>(pageNo, pageSize);
        return baseMapper.selectPage(page, qw);
    }

    private QueryWrapper<GbpmTbFlowMessage> getQueryWrapperByFilter(MessageSearchVo filter, Sort sort){
        QueryWrapper<GbpmTbFlowMessage> qw = new QueryWrapper<>();
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getId()), GbpmTbFlowMessage::getId, filter.getId());
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getProcDefKey()), GbpmTbFlowMessage::getProcDefKey, filter.getProcDefKey());
        qw.lambda().like(StringUtils.isNotEmpty(filter.getProcDefName()), GbpmTbFlowMessage::getProcDefName, filter.getProcDefName());
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getProcInstId()), GbpmTbFlowMessage::getProcInstId, filter.getProcInstId());
        qw.lambda().like(StringUtils.isNotEmpty(filter.getProcTitle()), GbpmTbFlowMessage::getProcTitle, filter.getProcTitle());
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getTaskId()), GbpmTbFlowMessage::getTaskId, filter.getTaskId());
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getTaskDefKey()), GbpmTbFlowMessage::getTaskDefKey, filter.getTaskDefKey());
        // The task definition name filter is matched by substring against the message's task name
        // column.
        qw.lambda().like(StringUtils.isNotEmpty(filter.getTaskDefName()), GbpmTbFlowMessage::getTaskName, filter.getTaskDefName());
        qw.lambda().like(StringUtils.isNotEmpty(filter.getMessageTitle()), GbpmTbFlowMessage::getMessageTitle, filter.getMessageTitle());
        qw.lambda().eq(ObjectUtils.isNotEmpty(filter.getMessageType()), GbpmTbFlowMessage::getMessageType, filter.getMessageType());
        qw.lambda().eq(ObjectUtils.isNotEmpty(filter.getReaded()), GbpmTbFlowMessage::getReaded, filter.getReaded());
        qw.lambda().eq(StringUtils.isNotEmpty(filter.getToUser()), GbpmTbFlowMessage::getToUser, filter.getToUser());

        // start and end bound the creation time inclusively, and either may be given alone for an
        // open-ended range.
        qw.lambda().ge(ObjectUtils.isNotEmpty(filter.getStart()), GbpmTbFlowMessage::getCreateTime, filter.getStart());
        qw.lambda().le(ObjectUtils.isNotEmpty(filter.getEnd()), GbpmTbFlowMessage::getCreateTime, filter.getEnd());

        // Sort properties are used verbatim as column names, so only plain names such as
        // "create_time" pass the pattern; others are skipped without error.
        if (sort != null && !sort.isEmpty()) {
            // 排序列直接拼入 SQL，只接受字段名形式，避免注入
            sort.stream()
                    .filter(order -> order.getProperty().matches("[A-Za-z0-9_]+"))
                    .forEach(order -> qw.orderBy(true, order.isAscending(), order.getProperty()));
        }
        return qw;
    }

    @Override
    public void readMessage(List<String> messageIds) {
        // Only the read flag is set on this entity, and it is applied to every message whose id is
        // in messageIds. Messages already read are simply set to 1 again.
        GbpmTbFlowMessage gbpmTbFlowMessage = new GbpmTbFlowMessage();
        gbpmTbFlowMessage.setReaded(1);

        UpdateWrapper<GbpmTbFlowMessage> uw = new UpdateWrapper<>();
        uw.lambda().in(GbpmTbFlowMessage::getId, messageIds);

        baseMapper.update(gbpmTbFlowMessage, uw);
    }

    @Override
    public void deleteMessage(String messageId) {
        // An unknown id deletes nothing and raises no error.
        baseMapper.deleteById(messageId);
    }
}
