/*
 * Edit request for a model database data source, addressed by key, changing its name and its list
 * of storage node keys.
 */
package com.garralin.adf.dms.datasource.dto.model.create;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("编辑模型数据库")
public class ModelDatabaseEditDTO {
    @ApiModelProperty("数据源标识")
    private String key;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("存储节点标识")
    private List<String> fileStorageKeys;
}
