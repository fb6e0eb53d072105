/*
 * Lists the two node kinds of a resource catalog tree, folders and datasets. They carry the same
 * descriptions and codes 0 and 1 as the first two AppCatalogNodeTypeEnum constants.
 */
package com.garralin.adf.dms.catalog.constant;

import com.garralin.adf.gis.basic.IEnum;

public enum ResCatalogNodeTypeEnum implements IEnum {
    FolderNode("分类节点", 0),
    DatasetNode("数据集节点", 1);

    private String description;
    private int value;

    ResCatalogNodeTypeEnum(String description, int value) {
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
     * Returns null when the IEnum lookup finds no constant for the code, for example any code
     * other than 0 or 1.
     */
    public static ResCatalogNodeTypeEnum getByValue(Integer value) {
        return (ResCatalogNodeTypeEnum) IEnum.getByValue(ResCatalogNodeTypeEnum.class, value).orElse(null);
    }

}
