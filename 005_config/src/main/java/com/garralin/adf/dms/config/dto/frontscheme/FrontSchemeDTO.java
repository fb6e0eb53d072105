/*
 * Client scheme as exchanged over the API. Compared with CmFrontScheme, the body is named content
 * instead of scheme, bindingUser is a Boolean rather than a 1/0 Integer, and userId is omitted.
 */
package com.garralin.adf.dms.config.dto.frontscheme;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class FrontSchemeDTO {

    @ApiModelProperty("方案key")
    private String key;

    @ApiModelProperty("方案名称")
    private String name;

    @ApiModelProperty("方案类型")
    private String type;

    @ApiModelProperty("分组")
    private String group;

    @ApiModelProperty("排序号")
    private Integer order;

    @ApiModelProperty("是否绑定当前用户")
    private Boolean bindingUser;

    @ApiModelProperty("方案内容")
    private String content;
}
