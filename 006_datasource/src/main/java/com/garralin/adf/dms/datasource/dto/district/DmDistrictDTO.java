/*
 * District scheme as returned to clients: the create fields plus its id, a default flag and the id
 * of its default district unit.
 */
package com.garralin.adf.dms.datasource.dto.district;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("区域方案")
public class DmDistrictDTO {
    @ApiModelProperty("区域方案id")
    private Long id;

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

    @ApiModelProperty("是否默认")
    private Boolean isDefault;

    /**
     * Id of a district unit, the same kind of id that DistrictItemEditDTO carries.
     */
    @ApiModelProperty("默认区域单元id")
    private Long defaultItemId;
}
