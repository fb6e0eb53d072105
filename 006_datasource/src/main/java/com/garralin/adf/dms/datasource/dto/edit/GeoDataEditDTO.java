/*
 * Describes one edit to a spatial record: its dataset and object id, the geometry as WKT text,
 * attribute values keyed by field name, and a render-index flag.
 */
package com.garralin.adf.dms.datasource.dto.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Map;

@ApiModel(value = "空间数据编辑对象")
@Data
public class GeoDataEditDTO {

    @ApiModelProperty(value = "数据集id")
    private String datasetId;

    @ApiModelProperty(example = "", value = "数据主键oid")
    private Object objectId;

    @ApiModelProperty("几何图形wkt")
    private String wkt;

    @ApiModelProperty("属性字段值")
    private Map<String, Object> data;

    @ApiModelProperty("是否更新渲染索引")
    private Boolean updateRenderIndex;
}
