/*
 * Reports one whole-database search hit: the catalog node it came from, the feature id, and the
 * field and value that matched.
 */
package com.garralin.adf.dms.catalog.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("全库查询结果")
public class FeatureFieldQueryResultDTO {

    @ApiModelProperty("应用目录节点标识")
    private String catalogNodeId;

    @ApiModelProperty("应用目录节点名称")
    private String catalogNodeName;

    /**
     * Declared as Object, so callers must cast it to use it.
     */
    @ApiModelProperty("要素标识")
    private Object objectId;

    @ApiModelProperty("所在字段")
    private String fieldName;

    @ApiModelProperty("字段值")
    private String fieldValue;
}
