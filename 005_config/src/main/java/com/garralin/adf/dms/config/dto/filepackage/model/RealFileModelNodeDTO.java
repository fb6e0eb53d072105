package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;

@Data
@ApiModel("实际目录生成的文件结构模型")
public class RealFileModelNodeDTO {

    @ApiModelProperty("模型标识")
    private Long modelId;

    @ApiModelProperty("节点名称")
    private String nodeName;

    @ApiModelProperty(value = "节点类型", notes = "com.garralin.adf.dms.config.filemodel.constant.FileModelNodeTypeEnum")
    private Integer nodeType;

    @ApiModelProperty("路径-节点的唯一标识")
    private String path;

    @ApiModelProperty("是否为主数据标识")
    private Boolean modelKey;

    @ApiModelProperty("分类")
    private String category;

    @ApiModelProperty("文件格式")
    private String format;

    @ApiModelProperty("后缀名")
    private String fileExtension;

    @ApiModelProperty("特殊属性")
    private String propertyKey;

    @ApiModelProperty("子节点")
    List<RealFileModelNodeDTO> children;

    /**
     * Sets every field except modelId, which appendNode copies from the parent and which stays
     * null on a root until set.
     */
    public RealFileModelNodeDTO(String nodeName, Boolean modelKey, String format, String fileExtension, Integer nodeType, String propertyKey){
        this.setNodeName(nodeName);
        this.setModelKey(modelKey);
        this.setFormat(format);
        this.setFileExtension(fileExtension);
        this.setNodeType(nodeType);
        this.setPropertyKey(propertyKey);
        // Path starts as the bare name, so a directly built node acts as a root; appendNode
        // overwrites this for children.
        this.setPath(nodeName);
        // The list must be non-null for appendNode; if setChildren(null) is called later, the next
        // append throws NullPointerException.
        this.setChildren(new ArrayList<>());
    }

    public RealFileModelNodeDTO appendNode(String name, Boolean isDataKey, String format, String fileExtension, Integer nodeType, String property){
        RealFileModelNodeDTO node = new RealFileModelNodeDTO(name, isDataKey, format, fileExtension, nodeType, property);
        // A root "data" gives child "data/img" and grandchild "data/img/a.tif". Paths are fixed
        // when a node is appended, so later renames do not reach descendants.
        node.setPath(path + "/" + node.getNodeName());
        node.setModelId(this.getModelId());
        children.add(node);
        return node;
    }
}
