/*
 * Pairs a source spatial dataset id with an Atlas pool key and dataset name, without the format
 * and target name that AtlasExportParams carries.
 */
package com.garralin.adf.dms.datasource.dto.output;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 导出数据到大数据资源池
 */
@Data
public class Data2AtlasExportParams {

    @ApiModelProperty(value = "空间数据集id")
    private String geoDatasetId;

    @ApiModelProperty(value = "atlas大数据资源池key")
    private String atlasKey;

    @ApiModelProperty(value = "大数据资源池数据集名称")
    private String atlasDatasetName;
}
