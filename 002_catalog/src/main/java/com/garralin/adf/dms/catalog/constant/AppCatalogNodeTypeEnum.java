/*
 * Lists the kinds of node an application catalog tree can hold. Each kind pairs a Chinese display
 * description with an integer code from 0 to 5, and getByValue turns a stored code back into its
 * constant.
 */
package com.garralin.adf.dms.catalog.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum AppCatalogNodeTypeEnum implements IEnum {

    FolderNode("分类节点", 0),
    DatasetNode("数据集节点", 1),
    CompositeNode("组合节点", 2),
    CompositeChildNode("组合节点的子节点", 3),
    TimingNode("时序节点", 4),
    TimingChildNode("时序节点的子节点", 5);
    private String description;
    private int value;

    AppCatalogNodeTypeEnum(String description, int value) {
        this.description = description;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getDesc() {
        return description;
    }

    /**
     * Unwraps the result of the shared IEnum lookup with orElse(null), so a code that matches no
     * constant yields null and callers must null-check the result.
     */
    public static AppCatalogNodeTypeEnum getByValue(Integer value) {
        return (AppCatalogNodeTypeEnum) IEnum.getByValue(AppCatalogNodeTypeEnum.class, value).orElse(null);
    }

}
