/*
 * Material as returned to clients: CmMaterial's descriptive fields plus an access url and a Data
 * URI thumbnail, without the raw content bytes.
 */
package com.garralin.adf.dms.config.dto.material;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

@Data
public class MaterialDTO {

    @ApiModelProperty("标识")
    private String id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String desc;

    @ApiModelProperty("所属分组标识")
    private String groupId;

    @ApiModelProperty("素材类型")
    private String type;

    /**
     * CmMaterial builds this from name plus id plus extension.
     */
    @ApiModelProperty("素材文件名")
    private String sourceName;

    @ApiModelProperty("创建时间")
    private Date createTime;

    @ApiModelProperty("访问地址")
    private String url;

    @ApiModelProperty("缩略图（Base64 Data URI）")
    private String thumbnail;
}
