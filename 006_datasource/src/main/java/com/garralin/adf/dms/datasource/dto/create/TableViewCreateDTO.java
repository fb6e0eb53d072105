/*
 * Request body for creating a view: it carries the same key, name, alias, schema and phase fields
 * as the table request, with a definition SQL string in place of a field list.
 */
package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 视图创建对象
 */
@Data
@ApiModel("视图创建对象")
public class TableViewCreateDTO {

    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty(value = "别名")
    private String aliasName;

    @ApiModelProperty("视图定义sql语句")
    private String definitionSql;

    @ApiModelProperty("模式名称")
    private String schemaName;

    @ApiModelProperty("数据时相")
    private String dataPhase;


}
