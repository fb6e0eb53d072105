/*
 * Request to move an application catalog to a new place in the list. order counts from 1, so 1
 * means first.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("调整应用目录顺序")
public class AppCatalogMoveDTO {
    @ApiModelProperty(value = "应用目录标识", required = true)
    private String id;

    @ApiModelProperty(value = "移动后的位次（从1开始）", required = true)
    private Integer order;
}
