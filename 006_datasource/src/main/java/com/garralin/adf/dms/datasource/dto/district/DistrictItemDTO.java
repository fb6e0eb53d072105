/*
 * Models one unit of a district scheme as a tree node. The children and parent lists link to other
 * units of the same type, and the extent plus centre coordinates place it on the map.
 */
package com.garralin.adf.dms.datasource.dto.district;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garralin.adf.dms.common.dto.ExtentDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("区域单元")
public class DistrictItemDTO {

    @ApiModelProperty("区域单元唯一标识")
    private Long id;

    @ApiModelProperty("所属区域定义标识")
    private Long districtId;

    @ApiModelProperty("父级标识")
    private Long pid;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("名称拼音")
    @JsonIgnore
    private String pinYinName;

    @ApiModelProperty("名称路径")
    private String namePaths;

    @ApiModelProperty("编码")
    private String code;

    /**
     * Excluded from JSON like the pinyin name, so clients never see or send the ordering value.
     */
    @ApiModelProperty("顺序")
    @JsonIgnore
    private Long order;

    @ApiModelProperty("级别")
    private Short levelIndex;

    @ApiModelProperty("子节点")
    private List<DistrictItemDTO> children;

    /**
     * A list rather than a single node, so it can hold more than one ancestor unit.
     */
    @ApiModelProperty("父节点")
    private List<DistrictItemDTO> parent;

    @ApiModelProperty("四至")
    private ExtentDTO extent;

    private Double centerX;

    private Double centerY;
}
