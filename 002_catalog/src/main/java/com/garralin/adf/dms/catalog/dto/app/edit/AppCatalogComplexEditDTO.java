/*
 * Request payload for editing a time-sequence node in an application catalog. It carries the
 * node's name, an optional new picture and its display settings. Lombok @Data generates the
 * accessors, equals, hashCode and toString, and the Swagger annotations only document the fields.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import org.springframework.web.multipart.MultipartFile;

@ApiModel("编辑应用目录时序节点")
@Data
public class AppCatalogComplexEditDTO {

    @ApiModelProperty(value = "目录节点唯一标识", required = true)
    private String nodeId;

    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;

    /**
     * The upload and the removal flag are separate fields, and this class does not reconcile them.
     */
    @ApiModelProperty("节点图片")
    private MultipartFile picture;

    @ApiModelProperty("是否删除节点图片")
    private Boolean deletePicture;

    @ApiModelProperty("时序节点是否显示时间轴")
    private Boolean showTimeLine;

    @ApiModelProperty("扩展信息")
    private String extension;

    @ApiModelProperty("节点时相")
    private String nodePhase;

    @ApiModelProperty("配置服务标识")
    private String serviceId;

    @ApiModelProperty("矢量瓦片渲染样式")
    private String styleId;

    @ApiModelProperty("启动时加载")
    private Boolean autoload;

    /**
     * Boxed types let an omitted level stay null, and nothing here checks minLevel against
     * maxLevel.
     */
    @ApiModelProperty("最小显示级别")
    private Integer minLevel;

    @ApiModelProperty("最大显示级别")
    private Integer maxLevel;

    @ApiModelProperty("模糊处理")
    private Boolean serviceVague;

    @ApiModelProperty("显示范围-xmin")
    private Double xmin;

    @ApiModelProperty("显示范围-ymin")
    private Double ymin;

    @ApiModelProperty("显示范围-xmax")
    private Double xmax;

    @ApiModelProperty("四至-ymax")
    private Double ymax;
}
