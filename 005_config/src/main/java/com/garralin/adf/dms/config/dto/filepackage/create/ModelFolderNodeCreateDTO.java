/*
 * Carries the request for creating a folder node in a model. Lombok's @Data generates the
 * accessors, equals, hashCode and toString, and the Swagger annotations only describe the fields
 * in the API docs. Nothing here sets defaults or checks values, so any field can arrive null, even
 * those marked required.
 */
package com.garralin.adf.dms.config.dto.filepackage.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * @className: ModelFolderNodeCreateDTO
 * @description: 文件模板节点创建DTO
 */
@Data
@ApiModel("创建文件夹节点")
public class ModelFolderNodeCreateDTO {
    @ApiModelProperty(value = "模型标识", required = true)
    private Long modelId;
    @ApiModelProperty("父节点路径（标识）")
    private String fatherNodePath;
    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;
    @ApiModelProperty("备注")
    private String remark;
    @ApiModelProperty("特殊属性")
    private List<String> propertyKeys;

    /**
     * The notes attribute names the enum class that defines the valid integer codes; this class
     * never checks the value against it.
     */
    @ApiModelProperty(value = "命名规则", notes = "com.garralin.adf.dms.config.filemodel.constant.DataFolderNameRulerEnum")
    private Integer nameRule;
    @ApiModelProperty("命名规则的内容")
    private String ruleContent;
    @ApiModelProperty(value = "命名规则内容的类型", notes = "com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;
    /**
     * Boolean wrappers rather than primitives, so an unset flag stays null and can be told apart
     * from false.
     */
    @ApiModelProperty("是否包含所有子文件夹和文件")
    private Boolean containsSubFoldersAndFiles;
    @ApiModelProperty("是否可作为空文件夹存在")
    private Boolean canBeEmpty;
}
