/*
 * Describes one field in a query result by name, alias and integer type code; Lombok adds the
 * accessors, and the constructors allow an empty object or all three values at once.
 */
package com.garralin.adf.dms.datasource.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("返回字段")
public class ReturnField {

    @ApiModelProperty("字段名")
    private String name;

    @ApiModelProperty("别名")
    private String aliasName;

    @ApiModelProperty("字段类型")
    private Integer fieldType;

    public ReturnField() {
    }

    public ReturnField(String name, String aliasName, Integer fieldType) {
        this.name = name;
        this.aliasName = aliasName;
        this.fieldType = fieldType;
    }
}
