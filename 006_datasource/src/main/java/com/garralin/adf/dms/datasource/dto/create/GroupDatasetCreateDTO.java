/*
 * Describes a request to create a group dataset inside the data source given by dsKey. One request
 * can hold several spatial layers and tables, each described by its own creation object. Only
 * dsKey and name are marked required, and that marking appears only in the API documentation.
 */
package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("组合数据集创建对象")
@Data
public class GroupDatasetCreateDTO {
    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("别名")
    private String aliasName;

    @ApiModelProperty("数据时相")
    private String dataPhase;

    /**
     * The list may be null or empty. Nothing in this class checks it.
     */
    @ApiModelProperty("待创建的空间图层列表")
    private List<GroupFeatureClassCreateDTO> featureClassList;

    @ApiModelProperty("待创建的表格列表")
    private List<GroupTableCreateDTO> tableList;

    @ApiModelProperty("模式名称")
    private String schemaName;

    @ApiModelProperty("数据模板id")
    private String geoTemplateId;

    @ApiModelProperty("类型描述")
    private String typeDesc;
}
