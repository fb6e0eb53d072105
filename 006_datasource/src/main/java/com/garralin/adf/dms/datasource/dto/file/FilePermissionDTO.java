/*
 * Reports read, write and execute permission for a file as three boxed Boolean flags, each of
 * which may be null.
 */
package com.garralin.adf.dms.datasource.dto.file;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("文件权限")
@Data
public class FilePermissionDTO {

    @ApiModelProperty("是否可读")
    private Boolean canRead;

    @ApiModelProperty("是否可写")
    private Boolean canWrite;

    @ApiModelProperty("是否可执行")
    private Boolean canExecute;
}
