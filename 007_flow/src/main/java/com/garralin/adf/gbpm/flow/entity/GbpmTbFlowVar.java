/*
 * Maps one row of gbpm_tb_flow_var: a variable of a process design with its name, display name,
 * type and built-in flag. It can also be bound to a data source, a relation such as a table or
 * view, and a column. Lombok supplies chained accessors.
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
 * 流程设计的流程变量；发布时按同名属性复制为 GbpmTbFlowPublishVar
 */
@Data
@Accessors(chain = true)
@TableName("gbpm_tb_flow_var")
@ApiModel(value = "GbpmTbFlowVar对象", description = "流程变量")
public class GbpmTbFlowVar implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiModelProperty("流程变量ID")
    @TableId(value = "id", type = IdType.ASSIGN_ID)
    private String id;

    /**
     * Because publishing copies properties by name into GbpmTbFlowPublishVar, renaming a field
     * here loses its value in published copies unless the other class gets the same name.
     */
    @ApiModelProperty("流程ID")
    private String flowId;

    @ApiModelProperty("变量名")
    private String variableName;

    @ApiModelProperty("显示名字")
    private String showName;

    @ApiModelProperty("变量类型")
    private Integer variableType;

    /**
     * The three bind fields point at one column step by step: the data source, then a table or
     * view in it, then a column of that.
     */
    @ApiModelProperty("数据源ID")
    private String bindDatasourceId;

    @ApiModelProperty("关联ID(表、视图等)")
    private String bindRelationId;

    @ApiModelProperty("字段ID")
    private String bindColumnId;

    @ApiModelProperty("是否内置变量")
    private Integer builtin;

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
