/*
 * Request body naming one catalog node and an object id; objectId is typed Object so it can hold
 * an id of any type.
 */
package com.garralin.adf.dms.catalog.dto.query;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 按ObjectId查询
 */
@Data
@ApiModel("按ObjectId查询")
public class QueryByObjectIdDTO {

    @ApiModelProperty(value = "应用目录节点标识")
    private String nodeId;

    @ApiModelProperty(value = "objectId")
    private Object objectId;
}
