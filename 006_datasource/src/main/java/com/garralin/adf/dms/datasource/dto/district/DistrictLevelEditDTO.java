/*
 * Input shape for editing a district level: the same scalar fields as DistrictLevelDTO, but with
 * only datasetId and no nested render or dataset objects.
 */
package com.garralin.adf.dms.datasource.dto.district;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel(value = "编辑行政区域级别")
public class DistrictLevelEditDTO {
    /**
     * required = true only marks the field in generated API docs; nothing in this class rejects a
     * null districtId or index.
     */
    @ApiModelProperty(value = "所属区域定义标识", required = true)
    private Long districtId;
    @ApiModelProperty(value = "级别索引", required = true)
    private Short index;
    @ApiModelProperty(value = "名称")
    private String name;
    @ApiModelProperty(value = "描述")
    private String desc;
    @ApiModelProperty("定位数据集ID")
    private String datasetId;
    @ApiModelProperty("编码字段名称")
    private String codeFldName;
    @ApiModelProperty("名称字段名称")
    private String nameFldName;
}
