/*
 * Edit request for a table dataset, keyed by dataset id, carrying alias, data phase and field
 * edits in a nested FieldsEditDTO.
 */
package com.garralin.adf.dms.datasource.dto.create;


import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("编辑表格")
public class TableEditDTO {
    @ApiModelProperty("数据集id")
    private String id;

    @ApiModelProperty("别名")
    private String aliasName;

    @ApiModelProperty("数据时相")
    private String dataPhase;

    @ApiModelProperty("字段")
    private FieldsEditDTO fields;
}
