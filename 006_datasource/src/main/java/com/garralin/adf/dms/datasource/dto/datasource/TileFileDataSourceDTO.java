package com.garralin.adf.dms.datasource.dto.datasource;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 文件型瓦片数据源
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class TileFileDataSourceDTO extends DataSourceDTO {
    /**
     * 文件存储格式
     */
    @ApiModelProperty(value = "瓦片文件存储格式",
            notes = "com.garralin.adf.dms.datasource.constant.TileFileSourceFormatEnum")
    private Integer tileSourceFormat;
}
