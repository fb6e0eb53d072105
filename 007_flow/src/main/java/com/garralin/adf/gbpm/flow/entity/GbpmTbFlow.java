/*
 * Maps one row of gbpm_tb_flow through MyBatis-Plus: a process design with its BPMN XML,
 * definition key and name, group, publish state, version and audit fields. Lombok generates the
 * accessors, and the chained setters return this, so several values can be set in one expression.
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
 * 流程设计信息
 */
@Data
@Accessors(chain = true)
@TableName("gbpm_tb_flow")
@ApiModel(value = "GbpmTbFlow对象", description = "流程设计信息")
public class GbpmTbFlow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * MyBatis-Plus generates the id on insert when it is still null.
     */
    @ApiModelProperty("主键ID")
    @TableId(value = "id", type = IdType.ASSIGN_ID)
    private String id;

    @ApiModelProperty("流程定义名称")
    private String procDefName;

    @ApiModelProperty("流程定义KEY")
    private String procDefKey;

    @ApiModelProperty("流程分组ID")
    private String groupId;

    /**
     * deleteFlowPublish clears this to null and sets status back to unpublished when the main
     * version's publish record is deleted.
     */
    @ApiModelProperty("工作流部署的发布主版本Id")
    private String mainPublishId;

    /**
     * Jackson writes and reads these dates as text in the GMT+8 zone, whatever the server's own
     * zone.
     */
    @ApiModelProperty("最新发布时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date latestPublishTime;

    @ApiModelProperty("流程状态: 0 未发布 1 已发布 2 挂起")
    private Integer status;

    @ApiModelProperty("流程定义的xml")
    private String bpmnXml;

    @ApiModelProperty("流程图类型")
    private Integer flowType;

    @ApiModelProperty("版本号")
    private Integer versionNum;

    @ApiModelProperty("创建人ID")
    private String createUserId;

    @ApiModelProperty("创建时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date createTime;

    @ApiModelProperty("更新人ID")
    private String updateUserId;

    @ApiModelProperty("更新时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    private Date updateTime;
}
