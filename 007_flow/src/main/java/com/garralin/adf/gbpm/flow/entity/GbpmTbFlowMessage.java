/*
 * Maps one row of gbpm_tb_flow_message: a message tied to a process instance and task, addressed
 * to toUser. The definition, instance and task identifiers and names are stored in the row itself.
 * Lombok supplies chained accessors. Unlike the other flow tables, this one has no update fields,
 * only the sender and the creation time.
 */
package com.garralin.adf.gbpm.flow.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 流程消息（抄送、催办、通知）
 */
@Data
@Accessors(chain = true)
@TableName("gbpm_tb_flow_message")
@ApiModel(value = "GbpmTbFlowMessage对象", description = "流程消息")
public class GbpmTbFlowMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus fills the id on insert when none is set.
     */
    @ApiModelProperty("消息ID")
    @TableId(value = "id", type = IdType.ASSIGN_ID)
    private String id;

    @ApiModelProperty("流程定义ID")
    private String procDefId;

    @ApiModelProperty("流程定义KEY")
    private String procDefKey;

    @ApiModelProperty("流程定义名称")
    private String procDefName;

    @ApiModelProperty("流程实例ID")
    private String procInstId;

    @ApiModelProperty("流程实例标题")
    private String procTitle;

    @ApiModelProperty("流程实例发起人")
    private String procInstStarter;

    @ApiModelProperty("业务KEY")
    private String businessKey;

    @ApiModelProperty("任务ID")
    private String taskId;

    @ApiModelProperty("任务定义KEY")
    private String taskDefKey;

    @ApiModelProperty("任务名称")
    private String taskName;

    @ApiModelProperty("任务处理人")
    private String taskAssignee;

    @ApiModelProperty("消息类型: 1 抄送 2 催办 3 通知")
    private Integer messageType;

    @ApiModelProperty("消息标题")
    private String messageTitle;

    @ApiModelProperty("消息内容")
    private String messageContent;

    @ApiModelProperty("接收人")
    private String toUser;

    @ApiModelProperty("是否已读: 0 未读 1 已读")
    private Integer readed;

    /**
     * The sender is stored here, so there is no separate sender field.
     */
    @ApiModelProperty("发送人ID")
    private String createUserId;

    @ApiModelProperty("创建时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;
}
