/*
 * Describes a raster dataset, adding its spatial reference, extent, band count, pixel type code
 * and invalid value to the shared dataset fields. Lombok generates the accessors, and equals and
 * hashCode also compare the superclass fields.
 */
package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 栅格数据集
 *
 */
@Data
@ToString
@ApiModel("栅格数据集")
@EqualsAndHashCode(callSuper = true)
public class RasterDatasetDTO extends DatasetDTO {

    @ApiModelProperty(value = "空间参考")
    private SpatialRefDTO spatialRef;

    @ApiModelProperty(value = "范围")
    private ExtentDTO extent;

    @ApiModelProperty(value = "波段数量")
    private Integer bandCount;

    /**
     * Held as a plain integer code rather than an enum, so no value is checked here.
     */
    @ApiModelProperty(value = "像素类型", notes = "com.garralin.adf.gis.raster.info.PixelDataType")
    private Integer pixelDataType;

    @ApiModelProperty(value = "无效值")
    private Double invalidValue;

}
