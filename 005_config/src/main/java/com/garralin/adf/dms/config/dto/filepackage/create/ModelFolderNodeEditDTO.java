/*
 * Carries the request for editing an existing folder node of a model. Its fields match the create
 * request, except that nodePath selects the node being edited instead of a parent path. Lombok's
 * @Data supplies accessors and value-based equality, and no field is validated or given a default
 * here, so the Boolean flags and rule codes may be null.
 */
package com.garralin.adf.dms.config.dto.filepackage.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @className: ModelFolderNodeEditDTO
 * @description: 文件模板节点编辑DTO
 */
@Data
@ApiModel("编辑文件夹节点")
public class ModelFolderNodeEditDTO {
    @ApiModelProperty(value = "模型标识", required = true)
    private Long modelId;
    /**
     * 欲编辑的节点路径（标识）
     */
    @ApiModelProperty(value = "节点路径（标识）", required = true)
    private String nodePath;
    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;
    @ApiModelProperty("备注")
    private String remark;
    @ApiModelProperty("特殊属性")
    private List<String> propertyKeys;
    /*模型文件夹目录独有属性*/
    @ApiModelProperty(value = "命名规则", notes = "com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum")
    private Integer nameRule;
    @ApiModelProperty("命名规则的内容")
    private String ruleContent;
    @ApiModelProperty(value = "命名规则内容的类型", notes = "com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;
    @ApiModelProperty("是否包含所有子文件夹和文件")
    private Boolean containsSubFoldersAndFiles;
    @ApiModelProperty("是否可作为空文件夹存在")
    private Boolean canBeEmpty;
}
