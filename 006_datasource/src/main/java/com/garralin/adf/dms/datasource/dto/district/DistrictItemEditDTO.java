/*
 * Edit request for one district unit, found by its numeric id, changing only its name and code.
 */
package com.garralin.adf.dms.datasource.dto.district;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("编辑区域单元")
public class DistrictItemEditDTO {
    @ApiModelProperty("区域单元id")
    private Long id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("编码")
    private String code;
}
