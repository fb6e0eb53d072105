/*
 * Edit request for a district scheme: every create field plus the scheme id; equality includes the
 * inherited fields.
 */
package com.garralin.adf.dms.datasource.dto.district;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("编辑区域方案")
public class DistrictEditDTO extends DistrictCreateDTO {
    @ApiModelProperty("区域方案id")
    private Long id;
}
