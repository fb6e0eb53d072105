/*
 * Serializable description of one process instance: the definition and deployment it runs on, who
 * started it and when, and its state code. Jackson formats both times at GMT+8.
 */
package com.garralin.adf.gbpm.flow.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 流程实例信息
 */
@Data
public class ProcessInfoVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * In Flowable a process instance's own id equals its processInstanceId, so these two fields
     * normally hold the same value.
     */
    private String id;

    private String processInstanceId;

    private String name;

    private String description;

    private String businessKey;

    private String processDefinitionId;

    private String processDefinitionKey;

    private String processDefinitionName;

    private Integer processDefinitionVersion;

    private String deploymentId;

    private String startUserId;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date startTime;

    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date endTime;

    /**
     * 1:运行中，2:挂起，3:已结束
     */
    private Integer processState;
}
