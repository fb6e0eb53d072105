/*
 * Carries the parameters for exporting data to an Atlas pool; Lombok @Data generates the getters,
 * setters, equals, hashCode and toString.
 */
package com.garralin.adf.dms.datasource.dto.output;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class AtlasExportParams {

    @ApiModelProperty(value = "atlas大数据资源池key")
    private String atlasKey;

    @ApiModelProperty(value = "大数据资源池数据集名称")
    private String atlasDatasetName;

    @ApiModelProperty(value = "导出数据名称，如果为空则使用源数据名称")
    private String targetName;

    /**
     * Raw integer code; OutputVectorFormatEnum.getByValue turns it into a format and gives Unknown
     * for an unmatched code.
     */
    @ApiModelProperty(value = "导出数据格式", notes = "com.garralin.adf.dms.datasource.dto.output.OutputVectorFormatEnum")
    private Integer format;
}
