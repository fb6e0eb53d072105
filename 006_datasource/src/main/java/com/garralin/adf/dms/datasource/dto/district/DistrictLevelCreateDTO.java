/*
 * Request for adding a level to the district scheme given by districtId, with a level name and a
 * description.
 */
package com.garralin.adf.dms.datasource.dto.district;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("添加区域级别")
public class DistrictLevelCreateDTO {
    @ApiModelProperty("区域方案id")
    private Long districtId;

    @ApiModelProperty("级别名称")
    private String name;

    @ApiModelProperty("描述")
    private String desc;
}
