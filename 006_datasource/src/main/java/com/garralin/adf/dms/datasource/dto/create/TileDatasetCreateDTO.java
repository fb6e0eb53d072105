package com.garralin.adf.dms.datasource.dto.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * @description 瓦片数据集创建对象
 */
@Data
@ApiModel("瓦片数据集创建对象")
public class TileDatasetCreateDTO {
    /**
     * 数据源key
     */
    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    /**
     * 名称
     */
    @ApiModelProperty(value = "名称", required = true)
    private String name;

    /**
     * 别名
     */
    @ApiModelProperty(value = "别名")
    private String aliasName;

    /**
     * 瓦片类型
     *
     * @see com.garralin.adf.gis.tile.TileType
     */
    @ApiModelProperty(value = "瓦片类型", required = true, notes = "com.garralin.adf.gis.tile.TileType")
    private Integer tileType;

    /**
     * 空间参考srid
     */
    @ApiModelProperty(value = "空间参考srid", required = true)
    private Integer srid;

}
