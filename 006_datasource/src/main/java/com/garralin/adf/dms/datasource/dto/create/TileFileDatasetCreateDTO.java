/*
 * Request for adding a dataset of tiles stored as files: name, category, file path, storage format
 * code, and a user name and password.
 */
package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("添加文件瓦片数据集")
public class TileFileDatasetCreateDTO {
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("分类")
    private String category;

    @ApiModelProperty("文件路径")
    private String path;

    /**
     * Integer code of TileFileSourceFormatEnum.
     */
    @ApiModelProperty("瓦片文件存储格式 com.garralin.adf.dms.datasource.constant.TileFileSourceFormatEnum")
    private Integer sourceFormat;

    @ApiModelProperty("用户名")
    private String userName;

    @ApiModelProperty("密码")
    private String password;
}
