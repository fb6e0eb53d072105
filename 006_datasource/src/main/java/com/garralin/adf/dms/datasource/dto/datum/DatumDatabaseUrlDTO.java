package com.garralin.adf.dms.datasource.dto.datum;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;

/**
 * 文件数据库-连接地址信息
 */
@Data
public class DatumDatabaseUrlDTO {
    /**
     * 存储数据库key
     */
    @ApiModelProperty("存储数据库key")
    private String geoDatabaseKey;

    /**
     * 存储节点key数组
     */
    @ApiModelProperty("存储节点key数组")
    private List<String> fileStorageKeys;
}
