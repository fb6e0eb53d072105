/*
 * Pairs a dataset id with a source path and a converted path, both held as FilePathDTO, to
 * describe a path conversion for that dataset.
 */
package com.garralin.adf.dms.datasource.dto.file;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel(value = "文件路径转换")
@Data
public class FilePathRepairDTO {

    @ApiModelProperty(value = "数据集标识")
    private String datasetId;

    @ApiModelProperty(value = "原始路径信息")
    private FilePathDTO srcPath;

    @ApiModelProperty(value = "转换后的路径信息")
    private FilePathDTO newPath;
}
