/*
 * Database-backed data source: DataSourceDTO plus host, port and database name, with the port kept
 * as a string; equality includes inherited fields.
 */
package com.garralin.adf.dms.datasource.dto.datasource;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("数据库")
public class DatabaseDTO extends DataSourceDTO {
    @ApiModelProperty("主机")
    private String host;

    @ApiModelProperty("端口")
    private String port;

    @ApiModelProperty("数据库名")
    private String dbName;
}
