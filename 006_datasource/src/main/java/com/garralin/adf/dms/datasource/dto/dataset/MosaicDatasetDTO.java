/*
 * Describes a mosaic dataset on top of the shared dataset fields, adding raster settings, table
 * fields and a render index for partition ranges. Lombok generates the accessors, and equals and
 * hashCode also compare the superclass fields.
 */
package com.garralin.adf.dms.datasource.dto.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * 镶嵌数据集
 *
 */
@Data
@ToString
@ApiModel("镶嵌数据集")
@EqualsAndHashCode(callSuper = true)
public class MosaicDatasetDTO extends DatasetDTO {

    @ApiModelProperty(value = "空间参考")
    private SpatialRefDTO spatialRef;

    @ApiModelProperty(value = "范围")
    private ExtentDTO extent;

    @ApiModelProperty(value = "波段数量")
    private Integer bandCount;

    @ApiModelProperty(value = "像素类型", notes = "com.garralin.adf.gis.raster.info.PixelDataType")
    private Integer pixelDataType;

    @ApiModelProperty(value = "无效值")
    private Double invalidValue;

    @ApiModelProperty(value = "字段")
    private List<FieldDTO> fields;

    /**
     * Jackson skips this field in both directions, so it never appears in JSON output and is not
     * bound from a request body; only code can set it.
     */
    @JsonIgnore
    private String catalogDatasetId;

    @ApiModelProperty(value = "分区范围渲染索引")
    private DatasetRenderDTO rangeRender;

}
