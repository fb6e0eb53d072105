package com.garralin.adf.dms.catalog.dto.view;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 显示方案实体类
 */

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("显示方案")
public class ViewSchemaDTO extends ViewSchemaBaseDTO{
    /**目录图片(base64)*/
    @ApiModelProperty(value = "目录图片(base64)")
    private String pictureBase64;

    /**顺序*/
    @ApiModelProperty(value = "顺序")
    private Integer order;
}
