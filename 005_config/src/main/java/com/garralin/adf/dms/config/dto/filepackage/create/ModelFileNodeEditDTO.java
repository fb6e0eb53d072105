/*
 * Carries the request body for editing an existing file node of a model, with the same editable
 * fields as the create request. The node is picked by its required node path rather than by a
 * parent path. Lombok's @Data generates the getters, setters, equals, hashCode and toString.
 */
package com.garralin.adf.dms.config.dto.filepackage.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "编辑文件节点")
public class ModelFileNodeEditDTO {

    @ApiModelProperty(value = "模型标识", required = true)
    private Long modelId;

    /**
     * Unlike the optional parent path of the create request, this path is required and names the
     * node being edited itself.
     */
    @ApiModelProperty(value = "节点路径（标识）", required = true)
    private String nodePath;

    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;

    @ApiModelProperty(value = "备注")
    private String remark;

    @ApiModelProperty(value ="文件格式", required = true)
    private String format;

    @ApiModelProperty(value="后缀名", required = true)
    private String fileExtension;

    @ApiModelProperty(value = "特殊属性")
    private List<String> propertyKeys;

    /**
     * Integer code whose meaning is defined by the enum class named in notes; the rule content and
     * its type code below go with it.
     */
    @ApiModelProperty(value="命名规则", notes = "com.garralin.adf.dms.config.filemodel.constant.DataFileNameRulerEnum")
    private Integer nameRule;

    @ApiModelProperty(value = "命名规则的内容")
    private String ruleContent;

    /**
     * Integer code interpreted by the enum class named in notes, describing the kind of value held
     * in ruleContent.
     */
    @ApiModelProperty(value = "命名规则内容的类型", notes = "com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;

    @ApiModelProperty(value = "是否必备")
    private Boolean necessary;

}
