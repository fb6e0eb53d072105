/*
 * Carries one level of a district definition, identified by districtId plus index, with the names
 * of the fields holding codes and names in the located dataset; Lombok's @Data generates
 * accessors, equals, hashCode and toString.
 */
package com.garralin.adf.dms.datasource.dto.district;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class DistrictLevelDTO {
    @ApiModelProperty(value = "所属区域定义标识")
    private Long districtId;
    @ApiModelProperty(value = "级别索引")
    private Short index;
    @ApiModelProperty(value = "名称")
    private String name;
    @ApiModelProperty(value = "描述")
    private String desc;
    @ApiModelProperty("定位数据集ID")
    private String datasetId;
    @ApiModelProperty("渲染索引")
    private DatasetRenderDTO render;
    @ApiModelProperty("数据源")
    private DatasetDTO dataset;
    @ApiModelProperty("编码字段名称")
    private String codeFldName;
    @ApiModelProperty("名称字段名称")
    private String nameFldName;
}
