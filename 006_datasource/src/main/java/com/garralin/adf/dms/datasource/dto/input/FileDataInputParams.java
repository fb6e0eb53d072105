/*
 * Holds the data source key plus the source and target paths for one file import, with
 * Lombok-generated accessors.
 */
package com.garralin.adf.dms.datasource.dto.input;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 文件数据录入参数
 *
 */
@Data
public class FileDataInputParams {

    @ApiModelProperty("数据源标识")
    private String key;

    @ApiModelProperty("导入的目标路径")
    private String tarPath;

    @ApiModelProperty("数据的源路径")
    private String srcPath;

}
