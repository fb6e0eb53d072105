/*
 * A fuller export request than DataExportParams: it combines an attribute filter, a geometry
 * filter with its spatial relation, a target SRID, field selection and optional clipping. Here the
 * format is typed as the enum rather than as an integer code.
 */
package com.garralin.adf.dms.datasource.dto.output;

import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class OutputParams {

    @ApiModelProperty(value = "待导出源数据集id", required = true)
    private String srcDatasetId;

    @ApiModelProperty(value = "导出数据名称，如果为空则使用源数据名称")
    private String targetName;

    @ApiModelProperty(value = "导出数据格式")
    private OutputVectorFormatEnum format;

    @ApiModelProperty(value = "目标空间参考")
    private Integer targetSrid;

    @ApiModelProperty(value = "导出字段")
    private String fields;

    @ApiModelProperty(value = "属性过滤条件")
    private String condition;

    @ApiModelProperty(value = "几何过滤条件")
    private String geometry;

    @ApiModelProperty(value = "空间关系", example = "Intersects")
    private SpatialRelationType relation;

    /**
     * Boxed Boolean, so a caller may leave it null as well as set true or false.
     */
    @ApiModelProperty(value = "是否裁切几何图形")
    private Boolean cutGeometry;
}
