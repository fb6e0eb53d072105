package com.garralin.adf.gbpm.flow.service;

import java.util.Collection;

/**
 * Resolves the executors of a multi-instance task from the task id.
 */
public interface MultiInstanceAssignee {
    /**
     * 根据多实例任务获取执行人列表
     * @param taskId 任务id
     * @return
     */
    Collection<String> getAssigneeList(String taskId);
}
