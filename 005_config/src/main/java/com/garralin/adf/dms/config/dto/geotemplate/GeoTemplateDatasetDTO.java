/*
 * One dataset layer of a data template, with its fields.
 */
package com.garralin.adf.dms.config.dto.geotemplate;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("数据模板图层")
public class GeoTemplateDatasetDTO {

    /**
     * Composite id. For example, template code ROAD with layer line gives ROAD_line.
     */
    @ApiModelProperty("图层标识（模板编码_图层名称）")
    private String id;

    @ApiModelProperty("模板标识")
    private String templateId;

    @ApiModelProperty("图层名称")
    private String name;

    @ApiModelProperty("图层别名")
    private String aliasName;

    @ApiModelProperty("要素类型（FeatureType的值，-1为属性表）")
    private Integer type;

    @ApiModelProperty("字段")
    private List<GeoTemplateFieldDTO> fields;
}
