/*
 * Common fields of base map configuration items. BaseMapGroupDTO extends it and uses it as its
 * service element type.
 */
package com.garralin.adf.dms.config.dto.basemap;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 底图配置项（分组或服务共有的属性）
 */
@Data
public class BaseMapDTO {

    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "类型（BaseMapItemTypeEnum的值）")
    private Integer type;

    @ApiModelProperty(value = "排序号")
    private Integer order;
}
