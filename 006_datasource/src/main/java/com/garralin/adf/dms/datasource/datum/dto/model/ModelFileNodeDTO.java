/*
 * Describes a file node of a model tree for API exchange, extending ModelNodeDTO with descriptive
 * fields and a naming rule; Lombok @Data supplies the accessors, equals, hashCode and toString.
 */
package com.garralin.adf.dms.datasource.datum.dto.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("文件节点")
@Data
public class ModelFileNodeDTO extends ModelNodeDTO {
    @ApiModelProperty("备注")
    private String remark;

    @ApiModelProperty("文件格式")
    private String format;

    @ApiModelProperty("后缀名")
    private String fileExtension;

    @ApiModelProperty("特殊属性")
    private List<String> propertyKeys;

    /**
     * Kept as an Integer code, not the enum itself; the notes name DataFileNameRulerEnum as the
     * source of its values, and ruleContent with ruleContentType qualify the chosen rule.
     */
    @ApiModelProperty(value = "命名规则", notes = "com.garralin.adf.dms.datasource.datum.constant.DataFileNameRulerEnum")
    private Integer nameRule;

    @ApiModelProperty("命名规则的内容")
    private String ruleContent;

    @ApiModelProperty(value = "命名规则内容的类型", notes = "com.garralin.adf.dms.datasource.datum.constant.CustomNameRulerTypeEnum")
    private Integer ruleContentType;

    @ApiModelProperty("是否必备")
    private Boolean necessary;
}
