/*
 * One special property a file model node may have, with flags for whether it is required and
 * whether its value must be unique.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("节点特殊属性")
public class FilePropertyDTO {

    @ApiModelProperty("属性名称")
    private String name;

    @ApiModelProperty("属性Key")
    private String key;

    /**
     * FileModelNodeTypeEnum code tying the property to one kind of node.
     */
    @ApiModelProperty(value = "节点类型", notes = "com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum")
    private Integer nodeType;

    @ApiModelProperty("是否必需")
    private Boolean necessary;

    @ApiModelProperty("是否唯一")
    private Boolean unique;
}
