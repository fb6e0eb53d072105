/*
 * Request payload for editing a dataset node in an application catalog. It carries the name,
 * description, load, selection and query flags, an optional new picture, display limits and a
 * predefined query. As a plain Lombok @Data class it only holds values and validates nothing.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import org.springframework.web.multipart.MultipartFile;

@ApiModel("编辑应用目录数据集节点属性")
@Data
public class AppCatalogDatasetEditDTO {

    @ApiModelProperty(value = "节点ID", required = true)
    private String nodeId;

    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;

    @ApiModelProperty(value = "描述", required = true)
    private String describe;

    /**
     * required = true only marks the field in the API docs, so a missing value still arrives as
     * null.
     */
    @ApiModelProperty(value = "启动时加载", required = true)
    private Boolean autoload;

    @ApiModelProperty(value = "可选择", required = true)
    private Boolean canChoose;

    @ApiModelProperty(value = "可查询", required = true)
    private Boolean canQuery;

    @ApiModelProperty("节点图片")
    private MultipartFile picture;

    @ApiModelProperty("是否删除节点图片")
    private Boolean deletePicture;

    @ApiModelProperty("最小显示级别")
    private Integer minLevel;

    @ApiModelProperty("最大显示级别")
    private Integer maxLevel;

    @ApiModelProperty("模糊处理")
    private Boolean serviceVague;

    /**
     * The four coordinates form one display rectangle, and nothing here checks the min values
     * against the max values.
     */
    @ApiModelProperty("显示范围-xmin")
    private Double xmin;

    @ApiModelProperty("显示范围-ymin")
    private Double ymin;

    @ApiModelProperty("显示范围-xmax")
    private Double xmax;

    @ApiModelProperty("四至-ymax")
    private Double ymax;

    @ApiModelProperty("扩展信息")
    private String extension;

    @ApiModelProperty(value = "预定义查询条件")
    private String defineQueryString;
}
