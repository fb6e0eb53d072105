/*
 * Request body for a buffer analysis query. It takes the paging, return and filter options from
 * its parent and adds the source dataset name, the buffer dataset name and a buffer distance in
 * metres.
 */
package com.garralin.adf.dms.datasource.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@ApiModel("查询过滤条件")
@Data
@EqualsAndHashCode(callSuper = true)
public class BufferAnalyseFilterDTO extends QueryFilterDTO{

    /**
     * 待分析数据集名称
     */
    @ApiModelProperty(value = "待分析数据集名称")
    private String srcDatasetName;

    /**
     * 缓冲数据集名称
     */
    @ApiModelProperty(value = "缓冲数据集名称")
    private String bufferDatasetName;

    /**
     * 缓冲距离（单位：米）
     */
    @ApiModelProperty(value = "缓冲距离（单位：米）", example = "10")
    private Double bufferDistance;
}
