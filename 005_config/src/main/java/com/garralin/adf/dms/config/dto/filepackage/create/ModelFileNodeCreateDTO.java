/*
 * Carries the request body for creating a file node under a model: the model id, an optional
 * parent node path, the node's name, remark, format and extension, optional special property keys,
 * a naming rule, and whether the node is necessary. Lombok's @Data generates the getters, setters,
 * equals, hashCode and toString.
 */
package com.garralin.adf.dms.config.dto.filepackage.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "创建文件节点")
public class ModelFileNodeCreateDTO {

    /**
     * The required flags in these Swagger annotations only document the API; nothing in this class
     * validates them.
     */
    @ApiModelProperty(value = "模型标识", required = true)
    private Long modelId;

    /**
     * Not marked required, so the parent path may be left out, unlike the model id and node name.
     */
    @ApiModelProperty(value = "父节点路径（标识")
    private String fatherNodePath;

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
     * Integer code whose meaning is defined by the enum class named in notes; ruleContent and
     * ruleContentType go with it.
     */
    @ApiModelProperty(value="命名规则", notes = "com.garralin.adf.dms.config.filemodel.constant.DataFileNameRulerEnum")
    private Integer nameRule;

    @ApiModelProperty(value = "命名规则的内容")
    private String ruleContent;

    @ApiModelProperty(value = "命名规则内容的类型", notes = "com.garralin.adf.dms.config.filemodel.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;

    @ApiModelProperty(value = "是否必备")
    private Boolean necessary;

}
