/*
 * Query result for one dataset: its id, name and alias, the returned fields, the matching
 * features, and a total count kept as its own value.
 */
package com.garralin.adf.dms.datasource.dto.query;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("数据查询结果")
public class DataQueryResult {
    @ApiModelProperty("数据集id")
    private String id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("别名")
    private String aliasName;

    @ApiModelProperty("字段")
    private List<ReturnField> fields;

    @ApiModelProperty("数据")
    private List<FeatureResult> data;

    @ApiModelProperty("总数")
    private Long total;
}
