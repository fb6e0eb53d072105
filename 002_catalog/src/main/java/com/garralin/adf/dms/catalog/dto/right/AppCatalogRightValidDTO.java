/*
 * Sets the validity period of one role's right on a catalog or a catalog node; isNode tells the
 * two apart. Jackson reads and writes both times only in the pattern yyyy-MM-dd HH:mm:ss, so text
 * in any other form fails to parse.
 */
package com.garralin.adf.dms.catalog.dto.right;

import com.fasterxml.jackson.annotation.JsonFormat;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.Date;

/**
 * The validity period of one catalog or node right of a role.
 */
@Data
@ApiModel("目录权限有效信息")
public class AppCatalogRightValidDTO {
    @ApiModelProperty(value = "角色编码", required = true)
    private String roleId;

    @ApiModelProperty(value = "目录或目录节点标识", required = true)
    private String catalogId;

    @ApiModelProperty("是否是目录节点")
    private Boolean isNode;

    @ApiModelProperty("有效期开始时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date validStartTime;

    @ApiModelProperty("有效期结束时间")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date validEndTime;
}
