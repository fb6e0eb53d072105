/*
 * Persists one process variable of a published flow in table gbpm_tb_flow_publish_var, tied to its
 * publish record by flowPublishId and to the engine deployment by deployId. The bind fields point
 * the variable at a data source, at a table or view within it, and at a column.
 */
package com.garralin.adf.gbpm.flow.entity;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 发布流程的流程变量
 *
 */
@Data
@Accessors(chain = true)
@TableName("gbpm_tb_flow_publish_var")
@ApiModel(value = "GbpmTbFlowPublishVar对象", description = "发布流程的流程变量")
public class GbpmTbFlowPublishVar implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns this key through auto-increment (IdType.AUTO), and the chained Lombok
     * setters each return the object.
     */
    @ApiModelProperty("流程变量ID")
    @TableId(value = "id", type = IdType.AUTO)
    private String id;

    @ApiModelProperty("流程发布ID")
    private String flowPublishId;

    @ApiModelProperty("流程部署ID")
    private String deployId;

    @ApiModelProperty("变量名")
    private String variableName;

    @ApiModelProperty("显示名字")
    private String showName;

    @ApiModelProperty("变量类型")
    private Integer variableType;

    @ApiModelProperty("数据源ID")
    private String bindDatasourceId;

    @ApiModelProperty("关联ID(表、视图等)")
    private String bindRelationId;

    @ApiModelProperty("字段ID")
    private String bindColumnId;

    @ApiModelProperty("是否内置变量")
    private Integer builtin;


}
