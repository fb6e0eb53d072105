/*
 * Edit request for a file database data source: key, name, category, storage type code, the key of
 * the database that stores it, and a list of storage node keys.
 */
package com.garralin.adf.dms.datasource.dto.datum.create;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("编辑文件数据库")
public class DatumDatabaseEditDTO {
    @ApiModelProperty("数据源标识")
    private String key;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("分类")
    private String category;

    @ApiModelProperty("数据存储类型")
    private Integer dataStoreType;

    @ApiModelProperty("存储数据库标识")
    private String geoDatabaseKey;

    @ApiModelProperty("存储节点标识")
    private List<String> fileStorageKeys;
}
