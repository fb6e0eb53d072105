package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("文件结构模型")
public class FileModelDTO {

    @ApiModelProperty("模型标识")
    private Long modelId;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String desc;

    @ApiModelProperty("分类")
    private String category;

    /**
     * Boxed Boolean, so the flag can be null as well as true or false.
     */
    @ApiModelProperty("模型主数据标识")
    private Boolean modelKey;

    @ApiModelProperty(value = "模型主数据标识", notes = "com.garralin.adf.dms.config.filemodel.constant.ModelNameRulerEnum")
    private Integer modelNameRuler;

    /**
     * The one root node of the model's structure.
     */
    @ApiModelProperty("文件结构模型节点")
    private ModelNodeDTO fileModelNode;
}
