/*
 * Data source as returned to clients: string key, name, category, storage and source type codes,
 * connection address and credentials, a default flag and the current user's operation rights.
 */
package com.garralin.adf.dms.datasource.dto.datasource;

import com.garralin.adf.dms.datasource.dto.right.OperationRightDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("数据源")
public class DataSourceDTO {
    @ApiModelProperty("数据源标识")
    private String key;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("分类")
    private String category;

    /**
     * The two type codes are separate: dataStoreType comes from DataStoreTypeEnum and
     * dataSourceType from DataSourceTypeEnum.
     */
    @ApiModelProperty("数据存储类型 com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum")
    private Integer dataStoreType;

    @ApiModelProperty("数据源类型 com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum")
    private Integer dataSourceType;

    @ApiModelProperty("连接地址")
    private String url;

    @ApiModelProperty("用户名")
    private String userName;

    @ApiModelProperty("密码")
    private String password;

    @ApiModelProperty("是否默认")
    private Boolean isDefault;

    @ApiModelProperty("当前用户的操作权限")
    private OperationRightDTO operationRight;
}
