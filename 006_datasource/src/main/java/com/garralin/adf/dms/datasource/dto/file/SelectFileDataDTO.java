/*
 * Entry in a file picker for data files, tied to a data source key. canChoose tells whether the
 * entry can be picked and canOpen whether it can be expanded.
 */
package com.garralin.adf.dms.datasource.dto.file;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("可选择的文件数据")
public class SelectFileDataDTO {
    @ApiModelProperty("数据源标识")
    private String dsKey;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("扩展名")
    private String ext;

    @ApiModelProperty("完整路径")
    private String fullPath;

    @ApiModelProperty("相对路径")
    private String relativePath;

    /**
     * Integer code of FileDataTypeEnum.
     */
    @ApiModelProperty("数据类型 com.garralin.adf.dms.datasource.dto.file.FileDataTypeEnum")
    private Integer type;

    @ApiModelProperty("是否可选择")
    private Boolean canChoose;

    @ApiModelProperty("是否可展开")
    private Boolean canOpen;
}
