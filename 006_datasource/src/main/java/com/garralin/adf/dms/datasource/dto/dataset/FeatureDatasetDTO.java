package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.common.dto.SpatialRefDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * @description 要素数据集
 */
@Data
@ApiModel("要素数据集")
@EqualsAndHashCode(callSuper = true)
public class FeatureDatasetDTO extends DatasetDTO {
    /**
     * 子数据集
     */
    @ApiModelProperty(value = "子数据集")
    private List<DatasetDTO> subsets;

    /**
     * 空间参考
     */
    @ApiModelProperty(value = "空间参考")
    private SpatialRefDTO spatialRef;
}
