/*
 * File or directory entry: name, extension, full and relative path, a directory flag and the
 * modify time. FileDetailDTO extends it with details.
 */
package com.garralin.adf.dms.datasource.dto.file;

import java.util.Date;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("文件")
public class FileDTO {
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("扩展名")
    private String ext;

    @ApiModelProperty("完整路径")
    private String fullPath;

    @ApiModelProperty("相对路径")
    private String relativePath;

    @ApiModelProperty("是否目录")
    private Boolean isDirectory;

    @ApiModelProperty("修改时间")
    private Date modifyTime;
}
