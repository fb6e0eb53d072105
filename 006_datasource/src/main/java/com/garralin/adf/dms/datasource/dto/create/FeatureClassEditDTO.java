/*
 * Carries the editable properties of an existing feature class: alias, data phase, extent,
 * geometry field name and field changes. The id field selects the target. Lombok generates the
 * accessors, and the Swagger annotations document each property.
 */
package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.ExtentDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("要素类修改对象")
@Data
public class FeatureClassEditDTO {

    @ApiModelProperty("数据集id")
    private String id;

    @ApiModelProperty("别名")
    private String aliasName;

    @ApiModelProperty("数据时相")
    private String dataPhase;

    @ApiModelProperty("范围")
    private ExtentDTO extent;

    /**
     * The dataType string only names the model in the Swagger documentation. The Java type of the
     * field is FieldsEditDTO.
     */
    @ApiModelProperty(value = "更新字段集合",dataType = "FieldsEditDTO")
    private FieldsEditDTO fields;

    @ApiModelProperty("几何字段名称")
    private String shapeField;
}
