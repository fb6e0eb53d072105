/*
 * Material group carrying its materials, the middle level of CmMaterial's type, group and material
 * hierarchy.
 */
package com.garralin.adf.dms.config.dto.material;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class MaterialGroupDTO {

    @ApiModelProperty("标识，为空时新增")
    private String id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String desc;

    /**
     * Holds the owning type's id, since in CmMaterial a group's groupId points to a type.
     */
    @ApiModelProperty("所属类型标识")
    private String groupId;

    @ApiModelProperty("分组内的素材")
    private List<MaterialDTO> materials;
}
