/*
 * Request body for creating a file database, with Lombok generating accessors, equals, hashCode
 * and toString and Swagger annotations documenting each field.
 */
package com.garralin.adf.dms.datasource.dto.datum.create;

import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@ApiModel("创建文件数据库")
@Data
public class DatumDatabaseCreateDTO {
    /**
     * Not required because the initializer already sets the DatumDatabase enum value, so a request
     * that omits this field still carries that type.
     */
    @ApiModelProperty(value = "数据存储类型", example = "4", required = false,
            notes = "com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum")
    private Integer dataStoreType = DataStoreTypeEnum.DatumDatabase.getValue();

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty(value = "存储数据库标识", required = true)
    private String geoDatabaseKey;

    /**
     * A list, so one database can be tied to several storage nodes.
     */
    @ApiModelProperty(value = "存储节点标识数组", required = true)
    private List<String> fileStorageKeys;

    @ApiModelProperty(value = "分类")
    private String category;
}
