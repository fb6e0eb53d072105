/*
 * Handles task-created engine events for user tasks. For a single-instance task, a process
 * variable appointedAssignee, when present, replaces the task's assignee and is then removed so
 * that it applies only once. Every user task creation is then logged as a new row in the task
 * comment table, with the resulting assignee, state 1 and, when set, the parentTaskId variable.
 */
package com.garralin.adf.gbpm.flow.listener;

import com.garralin.adf.gbpm.flow.entity.GbpmTbTaskComment;
import com.garralin.adf.gbpm.flow.service.GbpmFlowService;
import com.garralin.adf.gbpm.flow.service.IGbpmTbTaskCommentService;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.UserTask;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEntityEvent;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.TaskService;
import org.flowable.engine.delegate.event.AbstractFlowableEngineEventListener;
import org.flowable.task.service.impl.persistence.entity.TaskEntity;
import org.springframework.beans.factory.annotation.Autowired;

public class GlobalTaskCreateListener extends AbstractFlowableEngineEventListener {
    @Autowired
    TaskService taskService;
    @Autowired
    RuntimeService runtimeService;
    @Autowired
    GbpmFlowService gbpmFlowService;
    @Autowired
    IGbpmTbTaskCommentService gbpmTbTaskCommentService;

    @Override
    protected void taskCreated(FlowableEngineEntityEvent event) {
        TaskEntity taskEntity = (TaskEntity) event.getEntity();
        BpmnModel bpm = gbpmFlowService.getBpmnModelByProcDefId(taskEntity.getProcessDefinitionId());
        FlowElement fe = gbpmFlowService.getFlowElement(bpm, taskEntity.getTaskDefinitionKey());
        if (fe instanceof UserTask) {
            UserTask ut = (UserTask) fe;
            // Multi-instance tasks keep the assignees they were created with; the override applies
            // only to single-instance tasks.
            if (!ut.hasMultiInstanceLoopCharacteristics()) {
                //指定处理人
                if (taskEntity.hasVariable("appointedAssignee")) {
                    //覆盖
                    taskEntity.setAssignee(taskEntity.getVariable("appointedAssignee", String.class));
                    //移除
                    taskEntity.removeVariable("appointedAssignee");
                }
            }
            //记录任务创建到任务意见表
            GbpmTbTaskComment newComment = new GbpmTbTaskComment();
            // This runs after the override, so the row records the assignee the task actually
            // starts with.
            newComment.setTaskId(taskEntity.getId());
            newComment.setTaskKey(taskEntity.getTaskDefinitionKey());
            newComment.setTaskName(taskEntity.getName());
            newComment.setAssignee(taskEntity.getAssignee());
            //任务创建首次，不需要处理意见类型
            newComment.setApprovalType("");
            newComment.setProcInstId(taskEntity.getProcessInstanceId());
            newComment.setComment("");
            newComment.setTaskState(1);
            // parentTaskId is copied only when the variable exists; otherwise the field is left
            // unset.
            if (taskEntity.hasVariable("parentTaskId")) {
                newComment.setParentTaskId(taskEntity.getVariable("parentTaskId", String.class));
            }
            // One row is saved for each created user task, including each instance of a
            // multi-instance task.
            gbpmTbTaskCommentService.saveNew(newComment);
        }
    }
}
