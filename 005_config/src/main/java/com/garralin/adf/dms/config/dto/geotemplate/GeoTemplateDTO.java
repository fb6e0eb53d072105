/*
 * Data template with its dataset layers nested, so one object carries the template, its layers and
 * their fields.
 */
package com.garralin.adf.dms.config.dto.geotemplate;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("数据模板")
public class GeoTemplateDTO {

    @ApiModelProperty("模板标识，为空时新增")
    private String id;

    @ApiModelProperty("模板编码")
    private String code;

    @ApiModelProperty("模板名称")
    private String name;

    @ApiModelProperty("数据集图层")
    private List<GeoTemplateDatasetDTO> datasets;
}
