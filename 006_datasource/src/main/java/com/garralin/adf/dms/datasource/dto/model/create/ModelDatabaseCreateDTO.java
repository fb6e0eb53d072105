/*
 * Request body for creating a model database; the required flags only mark fields in the Swagger
 * docs, since nothing here enforces them.
 */
package com.garralin.adf.dms.datasource.dto.model.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.ToString;

import java.util.List;

/**
 * 创建模型数据库
 **/
@ApiModel("创建模型数据库")
@Data
@ToString
public class ModelDatabaseCreateDTO {

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty(value = "存储数据库标识", required = true)
    private String geoDatabaseKey;

    @ApiModelProperty(value = "存储节点标识数组", required = true)
    private List<String> fileStorageKeys;

    /**
     * Optional, so it may stay null.
     */
    @ApiModelProperty("分类")
    private String category;

}
