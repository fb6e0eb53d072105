/*
 * Carries one published flow version, linking it to its flow, process definition, engine
 * deployment, group and publisher, as a serializable response object. Lombok's @Data generates the
 * getters, setters, equals, hashCode and toString from the fields below. The publish time is
 * written to JSON and bound from request parameters with the same "yyyy-MM-dd HH:mm:ss" pattern,
 * and JSON output uses GMT+8.
 */
package com.garralin.adf.gbpm.flow.vo;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * FlowPublish的返回Vo
 */
@Data
@ApiModel("流程发布的VO对象")
public class FlowPublishVo implements Serializable {
    /**
     * A fixed serial version keeps previously serialized instances readable after recompiling.
     * Changing it makes those stored forms fail deserialization with InvalidClassException.
     */
    private static final long serialVersionUID = 5624757928174769416L;

    /**
     * 发布版本Id
     */
    @ApiModelProperty("发布版本ID")
    private String id;

    /**
     * 流程Id
     */
    @ApiModelProperty("流程Id")
    private String flowId;

    /**
     * 流程定义名称
     */
    @ApiModelProperty("流程定义名称")
    private String procDefName;

    /**
     * 流程定义Id
     */
    @ApiModelProperty("流程定义ID")
    private String procDefId;

    /**
     * 分组Id
     */
    @ApiModelProperty("分组ID")
    private String groupId;

    /**
     * 部署Id
     */
    @ApiModelProperty("流程引擎的部署Id")
    private String deployId;

    /**
     * 发布版本
     */
    @ApiModelProperty("发布版本")
    private Integer publishVersion;

    /**
     * 是否激活
     */
    @ApiModelProperty("激活状态")
    private Integer activeStatus;

    /**
     * 是否主版本
     */
    @ApiModelProperty("是否主版本")
    private Integer mainVersion;

    /**
     * 发布时间
     */
    @Temporal(TemporalType.TIMESTAMP)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss" , timezone = "GMT+8")
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @ApiModelProperty("发布时间")
    private Date publishTime;

    /**
     * 发布人id
     */
    @ApiModelProperty("发布人ID")
    private String publishUserId;

    /**
     * 组名称
     */
    @ApiModelProperty("分组名称")
    private String groupName;

}
