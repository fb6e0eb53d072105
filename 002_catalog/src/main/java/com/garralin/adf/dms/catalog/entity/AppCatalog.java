/*
 * Mutable, serializable record of an application catalog: identifying strings, a description, a
 * numeric order, an optional start view given as center coordinates and a scale, and several
 * Short-valued settings. Every field is set and read through plain accessors with no validation,
 * so any field may be null. Value equality, hashing and text output all read the same twelve
 * fields through the getters. Two instances with identical field values are therefore
 * interchangeable as map keys or set members, as long as neither is modified.
 */
package com.garralin.adf.dms.catalog.entity;

import java.io.Serializable;

public class AppCatalog implements Serializable{
    private String id;
    private String name;
    private String aliasName;
    private String des;
    /**
     * Deprecated for callers, yet still compared in equals, mixed into hashCode and printed by
     * toString, so two catalogs that differ only here are unequal.
     */
    @Deprecated
    private Short isDefault;
    /**
     * Boxed Integer, so null is a legal value and equality keeps it distinct from 0.
     */
    private Integer order;
    /**
     * These settings are Shorts, not booleans; nothing here restricts their values, so any short
     * or null is stored and compared as is.
     */
    private Short useStartLocation;
    /**
     * Start view coordinates and scale are independent boxed Doubles; nothing checks that they are
     * set together or lie within any range.
     */
    private Double startCenterX;
    private Double startCenterY;
    private Double startScale;
    private Short layerSortByOrder;
    private Short loadBaseMap;
    
    public String getId() {
        return id;
    }
    public String getName() {
        return name;
    }
    public String getAliasName() {
        return aliasName;
    }
    public String getDes() {
        return des;
    }
    @Deprecated
    public Short getIsDefault() {
        return isDefault;
    }
    public Integer getOrder() {
        return order;
    }
    public Short getUseStartLocation() {
        return useStartLocation;
    }
    public Double getStartCenterX() {
        return startCenterX;
    }
    public Double getStartCenterY() {
        return startCenterY;
    }
    public Double getStartScale() {
        return startScale;
    }
    public Short getLayerSortByOrder() {
        return layerSortByOrder;
    }
    public Short getLoadBaseMap() {
        return loadBaseMap;
    }
    /**
     * Every setter overwrites its field directly. Altering any field of an instance held in a
     * HashSet or used as a HashMap key changes its hash and strands that entry.
     */
    public void setId(final String id) {
        this.id = id;
    }
    public void setName(final String name) {
        this.name = name;
    }
    public void setAliasName(final String aliasName) {
        this.aliasName = aliasName;
    }
    public void setDes(final String des) {
        this.des = des;
    }
    @Deprecated
    public void setIsDefault(final Short isDefault) {
        this.isDefault = isDefault;
    }
    public void setOrder(final Integer order) {
        this.order = order;
    }
    public void setUseStartLocation(final Short useStartLocation) {
        this.useStartLocation = useStartLocation;
    }
    public void setStartCenterX(final Double startCenterX) {
        this.startCenterX = startCenterX;
    }
    public void setStartCenterY(final Double startCenterY) {
        this.startCenterY = startCenterY;
    }
    public void setStartScale(final Double startScale) {
        this.startScale = startScale;
    }
    public void setLayerSortByOrder(final Short layerSortByOrder) {
        this.layerSortByOrder = layerSortByOrder;
    }
    public void setLoadBaseMap(final Short loadBaseMap) {
        this.loadBaseMap = loadBaseMap;
    }
    /**
     * Compares field by field through the getters; a null field matches only a null field,
     * otherwise the wrapper's equals decides. Double fields follow Double.equals, where NaN equals
     * NaN and 0.0 differs from -0.0. The checks stop at the first mismatch; their order (numeric
     * fields first, strings last) affects only how soon they stop, not the result.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AppCatalog)) return false;
        final AppCatalog other = (AppCatalog) o;
        // Asks the other object whether it accepts this one. A subclass that overrides canEqual to
        // require its own type then fails the comparison in both directions rather than one, which
        // keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$isDefault = this.getIsDefault();
        final Object other$isDefault = other.getIsDefault();
        if (this$isDefault == null ? other$isDefault != null : !this$isDefault.equals(other$isDefault)) return false;
        final Object this$order = this.getOrder();
        final Object other$order = other.getOrder();
        if (this$order == null ? other$order != null : !this$order.equals(other$order)) return false;
        final Object this$useStartLocation = this.getUseStartLocation();
        final Object other$useStartLocation = other.getUseStartLocation();
        if (this$useStartLocation == null ? other$useStartLocation != null : !this$useStartLocation.equals(other$useStartLocation))
            return false;
        final Object this$startCenterX = this.getStartCenterX();
        final Object other$startCenterX = other.getStartCenterX();
        if (this$startCenterX == null ? other$startCenterX != null : !this$startCenterX.equals(other$startCenterX))
            return false;
        final Object this$startCenterY = this.getStartCenterY();
        final Object other$startCenterY = other.getStartCenterY();
        if (this$startCenterY == null ? other$startCenterY != null : !this$startCenterY.equals(other$startCenterY))
            return false;
        final Object this$startScale = this.getStartScale();
        final Object other$startScale = other.getStartScale();
        if (this$startScale == null ? other$startScale != null : !this$startScale.equals(other$startScale))
            return false;
        final Object this$layerSortByOrder = this.getLayerSortByOrder();
        final Object other$layerSortByOrder = other.getLayerSortByOrder();
        if (this$layerSortByOrder == null ? other$layerSortByOrder != null : !this$layerSortByOrder.equals(other$layerSortByOrder))
            return false;
        final Object this$loadBaseMap = this.getLoadBaseMap();
        final Object other$loadBaseMap = other.getLoadBaseMap();
        if (this$loadBaseMap == null ? other$loadBaseMap != null : !this$loadBaseMap.equals(other$loadBaseMap))
            return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$aliasName = this.getAliasName();
        final Object other$aliasName = other.getAliasName();
        if (this$aliasName == null ? other$aliasName != null : !this$aliasName.equals(other$aliasName))
            return false;
        final Object this$des = this.getDes();
        final Object other$des = other.getDes();
        if (this$des == null ? other$des != null : !this$des.equals(other$des)) return false;
        return true;
    }
    /**
     * Hook paired with the check in equals; a subclass that adds fields can override it to reject
     * plain AppCatalog instances.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof AppCatalog;
    }
    /**
     * Folds the same twelve fields as equals, so equal catalogs get equal hashes. Each step
     * computes result = result * 59 + fieldHash, using 43 for null. With isDefault null the first
     * step gives 1 * 59 + 43 = 102, and a null order then gives 102 * 59 + 43 = 6061. The int
     * product wraps on overflow without error.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $isDefault = this.getIsDefault();
        result = result * PRIME + ($isDefault == null ? 43 : $isDefault.hashCode());
        final Object $order = this.getOrder();
        result = result * PRIME + ($order == null ? 43 : $order.hashCode());
        final Object $useStartLocation = this.getUseStartLocation();
        result = result * PRIME + ($useStartLocation == null ? 43 : $useStartLocation.hashCode());
        final Object $startCenterX = this.getStartCenterX();
        result = result * PRIME + ($startCenterX == null ? 43 : $startCenterX.hashCode());
        final Object $startCenterY = this.getStartCenterY();
        result = result * PRIME + ($startCenterY == null ? 43 : $startCenterY.hashCode());
        final Object $startScale = this.getStartScale();
        result = result * PRIME + ($startScale == null ? 43 : $startScale.hashCode());
        final Object $layerSortByOrder = this.getLayerSortByOrder();
        result = result * PRIME + ($layerSortByOrder == null ? 43 : $layerSortByOrder.hashCode());
        final Object $loadBaseMap = this.getLoadBaseMap();
        result = result * PRIME + ($loadBaseMap == null ? 43 : $loadBaseMap.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $aliasName = this.getAliasName();
        result = result * PRIME + ($aliasName == null ? 43 : $aliasName.hashCode());
        final Object $des = this.getDes();
        result = result * PRIME + ($des == null ? 43 : $des.hashCode());
        return result;
    }
    /**
     * Prints fields in declaration order, with null shown as the text null; this order differs
     * from the comparison order in equals, which affects neither method.
     */
    @Override
    public String toString() {
        return "AppCatalog(id=" + this.getId() + ", name=" + this.getName() + ", aliasName=" + this.getAliasName() + ", des=" + this.getDes() + ", isDefault=" + this.getIsDefault() + ", order=" + this.getOrder() + ", useStartLocation=" + this.getUseStartLocation() + ", startCenterX=" + this.getStartCenterX() + ", startCenterY=" + this.getStartCenterY() + ", startScale=" + this.getStartScale() + ", layerSortByOrder=" + this.getLayerSortByOrder() + ", loadBaseMap=" + this.getLoadBaseMap() + ")";
    }

}
