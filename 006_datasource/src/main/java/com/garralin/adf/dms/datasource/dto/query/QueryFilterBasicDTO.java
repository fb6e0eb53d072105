/*
 * Carries a query's filter plus the fields to return and the sort order; equality and hashing also
 * compare the fields inherited from FilterDTO.
 */
package com.garralin.adf.dms.datasource.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("查询过滤条件")
public class QueryFilterBasicDTO extends FilterDTO {
    @ApiModelProperty("返回字段，逗号分隔，*为全部")
    private String fields;

    @ApiModelProperty("排序字段")
    private String orderBy;
}
