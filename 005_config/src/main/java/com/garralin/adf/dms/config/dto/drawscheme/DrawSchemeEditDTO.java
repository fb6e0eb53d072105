/*
 * Input for saving a draw scheme. Compared with CmDrawScheme, it omits type, userId and
 * createTime.
 */
package com.garralin.adf.dms.config.dto.drawscheme;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class DrawSchemeEditDTO {

    @ApiModelProperty("标识，为空时新增")
    private String id;

    @ApiModelProperty("名称")
    private String name;

    @ApiModelProperty("描述")
    private String desc;

    /**
     * Opaque text; no format is checked here.
     */
    @ApiModelProperty("样式")
    private String style;

    @ApiModelProperty("所属分组标识")
    private String groupId;
}
