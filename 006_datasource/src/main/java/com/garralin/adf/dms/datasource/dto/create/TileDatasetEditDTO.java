package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.ExtentDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @description 瓦片数据集修改对象
 */
@Data
@ApiModel("瓦片数据集修改对象")
public class TileDatasetEditDTO {
    /**
     * 数据集id
     */
    @ApiModelProperty(value = "数据集id")
    private String id;

    /**
     * 别名
     */
    @ApiModelProperty(value = "别名")
    private String aliasName;

    /**
     * 范围
     */
    @ApiModelProperty(value = "范围")
    private ExtentDTO extent;
}
