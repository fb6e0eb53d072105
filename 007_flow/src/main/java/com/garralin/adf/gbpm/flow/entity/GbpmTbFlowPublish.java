/*
 * Persists one published version of a flow in table gbpm_tb_flow_publish, linking the flow's own
 * ID to the process definition and deployment IDs that the workflow engine uses. Lombok generates
 * the getters, setters, equals and hashCode, and chained accessors make each setter return the
 * object so that calls can be strung together.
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

import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * 发布流程和流程引擎中使用的ID
 *
 */
@Data
@Accessors(chain = true)
@TableName("gbpm_tb_flow_publish")
@ApiModel(value = "GbpmTbFlowPublish对象", description = "流程发布版本信息")
public class GbpmTbFlowPublish implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * IdType.AUTO leaves this key to the database's auto-increment.
     */
    @ApiModelProperty("发布版本ID")
    @TableId(value = "id", type = IdType.AUTO)
    private String id;

    @ApiModelProperty("流程Id")
    private String flowId;

    @ApiModelProperty("流程定义名称")
    private String procDefName;

    @ApiModelProperty("流程定义ID")
    private String procDefId;

    @ApiModelProperty("分组ID")
    private String groupId;

    @ApiModelProperty("流程引擎的部署Id")
    private String deployId;

    @ApiModelProperty("发布版本")
    private Integer publishVersion;

    @ApiModelProperty("激活状态")
    private Integer activeStatus;

    @ApiModelProperty("是否主版本")
    private Integer mainVersion;

    @ApiModelProperty("发布时间")
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date publishTime;

    @ApiModelProperty("发布人ID")
    private String publishUserId;

    /**
     * Written by hand, so Lombok generates no setter of its own for this field; it returns this to
     * keep the chained style.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    public GbpmTbFlowPublish setPublishTime(Date publishTime) {
        this.publishTime = publishTime;
        return this;
    }
}
