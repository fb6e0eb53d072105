/*
 * Request for adding a district scheme: name, code, type, data phase and description.
 * DistrictEditDTO extends it with an id for edits.
 */
package com.garralin.adf.dms.datasource.dto.district;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("添加区域方案")
public class DistrictCreateDTO {
    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("编码")
    private String code;

    @ApiModelProperty("类型")
    private String type;

    @ApiModelProperty("数据时相")
    private String dataPhase;

    @ApiModelProperty("描述")
    private String desc;
}
