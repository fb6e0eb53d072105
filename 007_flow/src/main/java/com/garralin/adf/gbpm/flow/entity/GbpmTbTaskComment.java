/*
 * Maps one row of gbpm_tb_task_comment: the approval record of one engine task. It holds the
 * task's handler, any transfer to another user, the approval type and text, a state, and start and
 * end times. fillWith fills a row from a Flowable Task and returns this, so it chains with the
 * Lombok chained setters for the remaining fields.
 */
package com.garralin.adf.gbpm.flow.entity;

import com.baomidou.mybatisplus.annotation.FieldStrategy;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

import org.flowable.task.api.Task;

/**
 * 任务意见：每个任务一条，任务创建时写入（状态 1），办结、退回、跳转、终止时关闭（状态 3）
 */
@Data
@Accessors(chain = true)
@TableName("gbpm_tb_task_comment")
@ApiModel(value = "GbpmTbTaskComment对象", description = "任务意见")
public class GbpmTbTaskComment implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键ID")
    @TableId(value = "id", type = IdType.ASSIGN_ID)
    private String id;

    @ApiModelProperty("流程实例ID")
    private String procInstId;

    @ApiModelProperty("任务ID")
    private String taskId;

    @ApiModelProperty("任务定义KEY")
    private String taskKey;

    @ApiModelProperty("任务名称")
    private String taskName;

    @ApiModelProperty("上一任务ID")
    private String parentTaskId;

    @ApiModelProperty("处理人")
    private String assignee;

    @ApiModelProperty("处理人名称")
    private String assigneeName;

    @ApiModelProperty("处理人区域")
    private String assigneeRegion;

    /**
     * The transfer fields are kept apart from the assignee fields, so one row can name both the
     * handler and the user the task was transferred to, with the time of transfer.
     */
    @ApiModelProperty("转办人")
    private String delegateId;

    @ApiModelProperty("转办人名称")
    private String delegateName;

    @ApiModelProperty("转办人区域")
    private String delegateRegion;

    @ApiModelProperty("转办时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date delegateTime;

    @ApiModelProperty("审批类型")
    private String approvalType;

    @ApiModelProperty("审批意见")
    private String comment;

    @ApiModelProperty("任务状态: 1 待办 3 已办")
    private Integer taskState;

    @ApiModelProperty("创建时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    /**
     * Written also when null, so that a task taken back into work is open again.
     */
    @ApiModelProperty("结束时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @TableField(updateStrategy = FieldStrategy.IGNORED)
    private Date endTime;

    /**
     * 用任务的标识信息（任务ID、定义KEY、名称、流程实例ID）填充意见
     */
    public GbpmTbTaskComment fillWith(Task task) {
        // Only these four fields are taken from the task; assignee, parentTaskId, taskState,
        // comment and the times keep their current values and must be set by the caller.
        this.taskId = task.getId();
        this.taskKey = task.getTaskDefinitionKey();
        this.taskName = task.getName();
        this.procInstId = task.getProcessInstanceId();
        return this;
    }
}
