/*
 * Tile dataset payload that adds a tile type, extent, levels and pyramid scheme to DatasetDTO;
 * equals and hashCode compare the inherited fields as well.
 */
package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.gis.tile.meta.TileSchema;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 瓦片数据集
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("瓦片数据集")
public class TileDatasetDTO extends DatasetDTO {

    @ApiModelProperty(value = "瓦片类型", notes = "com.garralin.adf.gis.tile.TileType")
    private Integer tileType;

    @ApiModelProperty("范围")
    private ExtentDTO extent;

    /**
     * Levels keep the order in which they were given; nothing here sorts them or removes
     * duplicates.
     */
    @ApiModelProperty("级别")
    private List<Integer> levels;

    @ApiModelProperty("金字塔方案")
    private TileSchema tileSchema;
}
