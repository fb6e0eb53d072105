/*
 * Holds the settings of one base map service for passing between layers. It adds the service
 * address, display level range, 2D and 3D visibility, annotation, grouping, subdomain and
 * avoidance options to the fields inherited from BaseMapDTO.
 */
package com.garralin.adf.dms.config.dto.basemap;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Lombok generates the accessors, toString, equals and hashCode; callSuper makes equality and
 * hashing also include the inherited BaseMapDTO fields.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class BaseMapServiceDTO extends BaseMapDTO {
    @ApiModelProperty(value = "服务地址")
    private String serviceUrl;

    @ApiModelProperty(value = "是否可用")
    private Boolean enable;

    @ApiModelProperty(value = "最小显示级别")
    private Integer minLevel;

    @ApiModelProperty(value = "最大显示级别")
    private Integer maxLevel;

    @ApiModelProperty(value = "二维可见")
    private Boolean visible2d;

    @ApiModelProperty(value = "三维可见")
    private Boolean visible3d;

    @ApiModelProperty(value = "是否注记")
    private Boolean note;

    @ApiModelProperty(value = "分组标识")
    private String groupId;

    @ApiModelProperty(value = "子域名")
    private String subdomain;

    @ApiModelProperty(value = "模糊处理")
    private Boolean serviceVague;

    @ApiModelProperty(value = "开启避让")
    private Boolean openAvoidance;

    @ApiModelProperty(value = "三维立体注记的避让因子")
    private Integer annotationPixelRange;

    @ApiModelProperty(value = "扩展信息")
    private String extension;
}
