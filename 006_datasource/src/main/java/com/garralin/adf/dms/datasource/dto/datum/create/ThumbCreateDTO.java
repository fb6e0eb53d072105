/*
 * Carries one thumbnail as raw image bytes, along with the data id, size and dataset id it belongs
 * to.
 */
package com.garralin.adf.dms.datasource.dto.datum.create;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ThumbCreateDTO {

    /**
     * Free-form text; the annotation suggests building it from the dataset id, object id and size
     * joined by hyphens.
     */
    @ApiModelProperty(value = "自定义标识，通常是datasetId-objectId-size")
    private String customKey;

    @ApiModelProperty(value = "图片")
    private byte[] image;

    @ApiModelProperty(value = "数据id")
    private Long dataId;

    @ApiModelProperty(value = "size")
    private Integer size;

    @ApiModelProperty(value = "数据集标识")
    private String datasetId;
}
