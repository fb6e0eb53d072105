package com.garralin.adf.dms.catalog.dto.view;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

/**
 * 显示方案基础数据实体类
 */
@Data
public class ViewSchemaBaseDTO {
    /**方案标识*/
    @ApiModelProperty(value = "方案标识")
    private Long schemaId;

    /**方案名称*/
    @ApiModelProperty(value = "方案名称",required = true)
    private String name;

    /**分组名称*/
    @ApiModelProperty(value = "分组名称")
    private String groupName;

    /**方案类型(1-一般模式，2-演示模式)*/
    @ApiModelProperty(value = "方案类型(1-一般模式，2-演示模式)",required = true)
    private Short catalogModel;

    /**应用目录唯一标识*/
    @ApiModelProperty(value = "应用目录唯一标识",required = true)
    private String appCatalogId;

    /**演示模式的一级目录ID*/
    @ApiModelProperty(value = "演示模式的一级目录ID")
    private String cardId;

    /**图层信息Json字符串*/
    @ApiModelProperty(value = "图层信息Json字符串")
    private String layerInfo;

    /**位置信息的Json字符串*/
    @ApiModelProperty(value = "位置信息的Json字符串",required = true)
    private String location;

    /**统计面板Url*/
    @ApiModelProperty(value = "统计面板Url",required = true)
    private String chartUrl;

    /**是否为公有*/
    @ApiModelProperty(value = "是否为公有")
    private Boolean isPublic;

    /**描述信息*/
    @ApiModelProperty(value = "描述信息")
    private String desc;

    /**扩展类型*/
    @ApiModelProperty(value = "扩展类型")
    private String extType;

    /**快捷键*/
    @ApiModelProperty(value = "快捷键")
    private String hotkey;
}
