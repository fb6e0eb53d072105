/*
 * Base node of a file-structure model tree. Each node holds its child list and a back link to its
 * parent. The node path, the path without the model name, the data-key lookup and the
 * compressed-package check are all computed by walking the tree up or down from this node, so
 * results depend on parentObject and children being kept consistent by whoever builds the tree.
 */
package com.garralin.adf.dms.config.filemodel;

import cn.hutool.core.util.IdUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件结构模型的节点：成果包、文件夹、压缩包、文件共有的属性与树形关系。
 * 节点路径由根节点名称起，各级名称以 "/" 连接，在同一模型内唯一标识节点。
 */
@Data
public class DatumModelDataObject {

    private Long id;

    private String name;

    private String description;

    /**
     * 节点类型，见 FileModelNodeTypeEnum
     */
    private Integer nodeType;

    /**
     * 特殊属性
     */
    private List<String> properties;

    /**
     * 是否为主数据标识
     */
    private Boolean isDataKey;

    /**
     * 是否必需
     */
    private Boolean necessary;

    private String groupName;

    /**
     * 深度，成果包为0
     */
    private Integer depth;

    /**
     * Adding a node to this list does not set that node's parentObject; getPath and
     * getPathWithoutModelName only give correct results once that link is set separately.
     */
    private List<DatumModelDataObject> children;

    /**
     * 上级节点；不参与比较、输出与序列化，避免父子间循环
     */
    @JsonIgnore
    @ToString.Exclude
    @EqualsAndHashCode.Exclude
    private DatumModelDataObject parentObject;

    /**
     * Each new node gets a fresh snowflake id from Hutool, and its lists start empty rather than
     * null, so the recursive walks below can iterate children without null checks unless a setter
     * replaces the lists.
     */
    public DatumModelDataObject() {
        this.id = IdUtil.getSnowflakeNextId();
        this.properties = new ArrayList<>();
        this.isDataKey = false;
        this.necessary = false;
        this.groupName = "";
        this.depth = 0;
        this.children = new ArrayList<>();
    }

    /**
     * 节点路径：根节点为其名称，其余为上级路径 + "/" + 名称
     */
    public String getPath() {
        // Recurses up to the root. For example, root 地形图 with folder DOM and file 影像 gives
        // 地形图/DOM/影像.
        return parentObject == null ? name : parentObject.getPath() + "/" + name;
    }

    /**
     * 不含根节点（模型）名称的路径，根节点为空串
     */
    public String getPathWithoutModelName() {
        // The root contributes nothing, so its direct children get no leading slash; for
        // 地形图/DOM/影像 the result is DOM/影像.
        if (parentObject == null) {
            return "";
        }
        String parentPath = parentObject.getPathWithoutModelName();
        return parentPath.isEmpty() ? name : parentPath + "/" + name;
    }

    /**
     * 本节点及其子孙中第一个主数据标识节点（先序），没有时为 null
     */
    @JsonIgnore
    public DatumModelDataObject getDataKeyNode() {
        // Preorder search: this node wins over its descendants, and an earlier child's subtree
        // wins over a later one.
        if (Boolean.TRUE.equals(isDataKey)) {
            return this;
        }
        for (DatumModelDataObject child : children) {
            DatumModelDataObject keyNode = child.getDataKeyNode();
            if (keyNode != null) {
                return keyNode;
            }
        }
        return null;
    }

    /**
     * 子孙中是否含有压缩包节点
     */
    public boolean hasCompactNode() {
        for (DatumModelDataObject child : children) {
            // Tests each child's class and then recurses into that child, so a compressed package
            // at any depth counts, while this node's own class is never tested.
            if (child instanceof DataCompactPackage || child.hasCompactNode()) {
                return true;
            }
        }
        return false;
    }
}
