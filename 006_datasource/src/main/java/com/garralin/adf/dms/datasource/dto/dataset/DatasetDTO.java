package com.garralin.adf.dms.datasource.dto.dataset;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.funcservice.DatasetFuncServiceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.right.OperationRightDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @description 数据集
 */
@Data
@ApiModel("数据集")
public class DatasetDTO {
    /**
     * 标识
     */
    @ApiModelProperty(value = "标识")
    private String id;

    /**
     * 名称
     */
    @ApiModelProperty(value = "名称")
    private String name;

    /**
     * 全名称
     */
    @ApiModelProperty(value = "全名称")
    private String fullName;

    /**
     * 别名
     */
    @ApiModelProperty(value = "别名")
    private String aliasName;

    /**
     * 数据源标识
     */
    @ApiModelProperty(value = "数据源标识")
    private String dsKey;

    /**
     * 类型
     * @see com.garralin.adf.dms.datasource.constant.DatasetTypeEnum
     */
    @ApiModelProperty(value = "类型", notes = "com.garralin.adf.dms.datasource.constant.DatasetTypeEnum")
    private Integer type;

    @ApiModelProperty("类型描述")
    private String typeDesc;

    @ApiModelProperty("当前用户的操作权限")
    private OperationRightDTO operationRight;

    /**
     * 数据集是否有效
     */
    @ApiModelProperty(value = "数据集是否有效", example = "true")
    private Boolean valid = true;

    /**
     * 数据集无效的信息
     */
    @ApiModelProperty(value = "数据集无效的信息")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String invalidMessage;

    /**
     * 数据时相
     */
    @ApiModelProperty(value = "数据时相")
    private String dataPhase;

    /**
     * 是否有渲染索引
     */
    @ApiModelProperty(value = "是否有渲染索引")
    private Boolean hasRender;

    /**
     * 渲染索引
     */
    @ApiModelProperty(value = "渲染索引")
    private DatasetRenderDTO render;

    /**
     * 函数服务
     */
    private List<DatasetFuncServiceDTO> functionServices;

    /**
     * 数据源
     */
    @ApiModelProperty(value = "数据源")
    private DataSourceDTO dataSource;

    /**
     * 资源标识
     */
    @ApiModelProperty(value = "资源标识")
    private String resourceId;
}
