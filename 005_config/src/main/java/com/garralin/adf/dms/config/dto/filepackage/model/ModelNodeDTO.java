/*
 * Recursive tree node describing a file structure model, with a name, a numeric type code, a path
 * meant as its unique key and a master-data flag.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "文件结构模型节点")
public class ModelNodeDTO {
    @ApiModelProperty(value = "节点名称")
    private String nodeName;
    @ApiModelProperty(value = "节点类型", notes = "com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum")
    private Integer nodeType;
    @ApiModelProperty(value = "路径-节点的唯一标识")
    private String nodePath;
    @ApiModelProperty(value = "是否为主数据标识")
    private Boolean modelKey;
    /**
     * Holds nested nodes of the same type, so one root object carries the whole tree.
     */
    @ApiModelProperty(value = "子节点")
    List<ModelNodeDTO> children;
}
