/*
 * One base map inside a scheme. It nests its groups, and they nest services, so a whole scheme
 * tree of scheme, base maps, groups and services travels as one object.
 */
package com.garralin.adf.dms.config.dto.baselayermap;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class BaseMapCategoryDTO {

    @ApiModelProperty(value = "标识，为空时新增")
    private String id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "底图类型（BaseMapType的值，11-14）")
    private Integer type;

    @ApiModelProperty(value = "所属方案标识")
    private String schemeId;

    @ApiModelProperty(value = "是否启用")
    private Boolean enable;

    @ApiModelProperty(value = "是否默认")
    private Boolean isDefault;

    @ApiModelProperty(value = "排序号")
    private Integer order;

    @ApiModelProperty(value = "底图图片（Base64）")
    private String pictureBase64;

    /**
     * Each group names its owning base map in baseMapId.
     */
    @ApiModelProperty(value = "底图下的分组")
    private List<BaseMapGroupDTO> groups;
}
