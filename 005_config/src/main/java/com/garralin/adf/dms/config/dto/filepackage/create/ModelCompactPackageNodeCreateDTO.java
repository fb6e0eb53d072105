/*
 * Holds the input for creating or editing a compressed-package node in a model's file tree, with
 * Swagger annotations describing each field and Lombok generating accessors, equality and
 * toString.
 */
package com.garralin.adf.dms.config.dto.filepackage.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "创建（编辑）压缩包节点")
public class ModelCompactPackageNodeCreateDTO {

    /**
     * The required flag only marks the field in the generated API docs; nothing in this class
     * enforces it.
     */
    @ApiModelProperty(value = "模型标识", required = true)
    private Long modelId;

    @ApiModelProperty(value = "父节点路径（标识）")
    private String fatherNodePath;

    @ApiModelProperty(value = "节点路径（标识）")
    private String nodePath;

    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;

    /**
     * Suffix including its leading dot, as in the example .zip.
     */
    @ApiModelProperty(value = "压缩包类型（后缀）", required = true,example = ".zip")
    private String packageType;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value = "特殊属性")
    private List<String> propertyKeys;

    /**
     * Integer code whose values are defined by the enum named in the notes.
     */
    @ApiModelProperty(value = "命名规则",notes = "com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum")
    private Integer nameRule;

    @ApiModelProperty(value = "命名规则的内容")
    private String ruleContent;

    /**
     * Integer code, defined by the enum named in the notes, giving the type of ruleContent.
     */
    @ApiModelProperty(value = "命名规则内容的类型",notes = "com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;

    @ApiModelProperty(value = "是否可作为空文件夹存在")
    private Boolean canBeEmpty;
}
