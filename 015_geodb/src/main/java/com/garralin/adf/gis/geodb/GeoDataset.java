/*
 * Base class that holds what the IGeoDataset getters return: the workspace, name, alias, type,
 * parent dataset name and child datasets. The constructor sets only the workspace, name and alias.
 * Subclasses assign the type, which starts as Unknown, and the parent dataset name, which starts
 * null.
 */
package com.garralin.adf.gis.geodb;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据集基类：名称、别名、类型、工作空间与子数据集
 */
public abstract class GeoDataset implements IGeoDataset {

    protected IFeatureWorkspace workspace;

    protected String name;

    protected String aliasName;

    protected GeoDatasetType type = GeoDatasetType.Unknown;

    protected String parentDatasetName;

    /**
     * getSubsets returns this list itself, so anything added to it is what callers see. It starts
     * empty and is never null.
     */
    protected List<IGeoDataset> subsets = new ArrayList<>();

    protected GeoDataset(IFeatureWorkspace workspace, String name, String aliasName) {
        this.workspace = workspace;
        this.name = name;
        this.aliasName = aliasName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAliasName() {
        return aliasName;
    }

    /**
     * 无模式名的数据集全称即名称
     */
    @Override
    public String getFullName() {
        return name;
    }

    @Override
    public GeoDatasetType getType() {
        return type;
    }

    @Override
    public IFeatureWorkspace getWorkspace() {
        return workspace;
    }

    @Override
    public String getParentDatasetName() {
        return parentDatasetName;
    }

    @Override
    public List<IGeoDataset> getSubsets() {
        return subsets;
    }

    @Override
    public String toString() {
        // A dataset prints as its plain name, the same as getFullName here.
        return name;
    }
}
