/*
 * District level as a tree node: DistrictLevelDTO plus a string node key, held as the children of
 * DistrictTreeDTO.
 */
package com.garralin.adf.dms.datasource.dto.district;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("区域级别树节点")
public class DistrictLevelTreeDTO extends DistrictLevelDTO {
    @ApiModelProperty("树节点标识")
    private String key;
}
