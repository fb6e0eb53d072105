/*
 * Where a file lives: the file storage key, a storage location and the full path.
 */
package com.garralin.adf.dms.datasource.dto.file;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("文件路径")
public class FilePathDTO {
    @ApiModelProperty("文件存储标识")
    private String fileStorageKey;

    @ApiModelProperty("存储位置")
    private String location;

    @ApiModelProperty("完整路径")
    private String path;
}
