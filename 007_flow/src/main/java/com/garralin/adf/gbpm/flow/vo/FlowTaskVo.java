/*
 * Serializable row for to-do and done task lists. It flattens data from one task, its process
 * definition and its process instance into a single bean for JSON output. All four dates use the
 * yyyy-MM-dd HH:mm:ss pattern at GMT+8.
 */
package com.garralin.adf.gbpm.flow.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 待办、已办任务列表的一项
 */
@Data
public class FlowTaskVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String taskId;

    private String taskName;

    private String taskKey;

    private Integer priority;

    private String owner;

    /**
     * In Flowable the owner keeps a task that is delegated, while the assignee is the user who
     * must act on it now; the two can differ.
     */
    private String assignee;

    /**
     * 任务意见中的处理人
     */
    private String executor;

    /**
     * 任务意见中的审批类型
     */
    private String approvalType;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date taskStartTime;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date taskEndTime;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date taskDueDate;

    /**
     * processDefinitionId names one deployed version of a model, while processDefinitionKey is
     * shared by all its versions; processDefinitionVersion tells which version the id points to.
     */
    private String processDefinitionId;

    private String processDefinitionName;

    private String processDefinitionKey;

    private Integer processDefinitionVersion;

    private String processInstanceId;

    private String processTitle;

    private String processInstanceInitiator;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date processInstanceStartTime;

    private String businessKey;
}
