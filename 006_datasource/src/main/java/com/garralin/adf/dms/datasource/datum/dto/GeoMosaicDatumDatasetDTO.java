/*
 * Specialises the file dataset for mosaic datasets. It adds only a spatial reference and an
 * extent, and has no shape field or feature type as GeoDatumDatasetDTO does.
 */
package com.garralin.adf.dms.datasource.datum.dto;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@ApiModel("镶嵌数据集空间型文件数据集")
@Data
public class GeoMosaicDatumDatasetDTO extends DatumDatasetDTO {
    @ApiModelProperty("空间参考")
    private SpatialRefDTO spatialRef;
    @ApiModelProperty("范围")
    private ExtentDTO extent;
}
