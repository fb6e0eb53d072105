package com.garralin.adf.dms.catalog.dto.query;

import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A data query on the dataset behind an application catalog node.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("应用目录节点数据查询")
public class FeatureQueryFilterDTO extends QueryFilterDTO {
    @ApiModelProperty(value = "应用目录节点标识", required = true)
    private String nodeId;
}
