/*
 * Maps one row of gbpm_tb_flow_group: a named group of process designs with a code and a display
 * order, plus audit fields. Lombok supplies chained accessors.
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
 * 流程分组，其编码是流程部署的分类
 */
@Data
@Accessors(chain = true)
@TableName("gbpm_tb_flow_group")
@ApiModel(value = "GbpmTbFlowGroup对象", description = "流程分组")
public class GbpmTbFlowGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("主键ID")
    @TableId(value = "id", type = IdType.ASSIGN_ID)
    private String id;

    @ApiModelProperty("分组名称")
    private String groupName;

    /**
     * updateGroup reports true only when this code changes, and isExistSameGroupCode and
     * getFlowGroupByGroupCode look groups up by it.
     */
    @ApiModelProperty("分组编码")
    private String groupCode;

    /**
     * getAllFlowGroup sorts groups by the show_order column.
     */
    @ApiModelProperty("排序编号")
    private Integer showOrder;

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
