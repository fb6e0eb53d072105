package com.garralin.adf.gbpm.flow.service;

import java.util.Collection;

import org.flowable.task.api.Task;

/**
 * 抄送人接口  接口用于给需要抄送的属性 获取抄送人列表
 */
public interface CarbonCopyUser {

    /**
     * 给属性获取抄送人列表
     * @param task  保存路由变量之后的上一个任务信息
     * @return 返回列表
     */
    Collection<String> getCarbonCopyUserList(Task task);
}
