/*
 * Describes exporting one dataset by id, with an optional target name, a numeric format code and a
 * filter condition passed as a string; Lombok @Data generates the accessors.
 */
package com.garralin.adf.dms.datasource.dto.output;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class DataExportParams {

    @ApiModelProperty(value = "数据集ID")
    private String datasetId;

    @ApiModelProperty(value = "导出数据名称，如果为空则使用源数据名称")
    private String targetName;

    @ApiModelProperty(value = "导出数据格式", notes = "com.garralin.adf.dms.datasource.dto.output.OutputVectorFormatEnum")
    private Integer format;

    @ApiModelProperty(value = "过滤条件")
    private String condition;
}
