/*
 * Describes a folder node of a model tree for API exchange, extending ModelNodeDTO with a naming
 * rule and flags about its contents and emptiness; Lombok @Data generates the accessors.
 */
package com.garralin.adf.dms.datasource.datum.dto.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("文件夹节点")
@Data
public class ModelFolderNodeDTO extends ModelNodeDTO {
    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("特殊属性")
    private List<String> propertyKeys;

    /**
     * Integer code whose values the notes tie to DataFolderNameRulerEnum, a different enum from
     * the one the file node uses.
     */
    @ApiModelProperty(value = "命名规则", notes = "com.garralin.adf.dms.datasource.datum.constant.DataFolderNameRulerEnum")
    private Integer nameRule;

    @ApiModelProperty("命名规则的内容")
    private String ruleContent;

    @ApiModelProperty(value = "命名规则内容的类型", notes = "com.garralin.adf.dms.datasource.datum.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;

    @ApiModelProperty("是否包含所有子文件夹和文件")
    private Boolean containsSubFoldersAndFiles;

    @ApiModelProperty("是否可作为空文件夹存在")
    private Boolean canBeEmpty;

}
