/*
 * District scheme as a tree root: DmDistrictDTO with a string node key and its levels as
 * DistrictLevelTreeDTO children; equality includes inherited fields.
 */
package com.garralin.adf.dms.datasource.dto.district;

import java.util.List;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("区域方案树")
public class DistrictTreeDTO extends DmDistrictDTO {
    @ApiModelProperty("树节点标识")
    private String key;

    @ApiModelProperty("区域级别")
    private List<DistrictLevelTreeDTO> levelChildren;
}
