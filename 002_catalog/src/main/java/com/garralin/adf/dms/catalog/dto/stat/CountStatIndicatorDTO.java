/*
 * Used both to show a statistic result and to add or edit one; id stays empty on add. The time and
 * district fields name columns of the dataset given by datasetId, and a statistic query filters
 * the rows by those columns.
 */
package com.garralin.adf.dms.catalog.dto.stat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * A statistic result: a dataset with the fields that filter it by time and district.
 */
@Data
@ApiModel("统计成果")
public class CountStatIndicatorDTO {
    @ApiModelProperty("统计成果标识，新增时不填")
    private Long id;

    @ApiModelProperty(value = "所属分类标识", required = true)
    private Long fatherId;

    @ApiModelProperty(value = "名称", required = true)
    private String name;

    @ApiModelProperty("描述")
    private String des;

    @ApiModelProperty("顺序")
    private Integer order;

    @ApiModelProperty(value = "统计结果数据集标识", required = true)
    private String datasetId;

    @ApiModelProperty("时相字段")
    private String timeField;

    @ApiModelProperty("区域名称字段")
    private String districtNameField;

    @ApiModelProperty("区域代码字段")
    private String districtCodeField;
}
