/*
 * Holds three String keys pairing a node and a catalog with a chart scene, with plain accessors
 * and no validation. It defines no equals or hashCode, so instances compare by identity, and it is
 * not Serializable.
 */
package com.garralin.adf.dms.catalog.entity;

public class AppCatalogNodeChart {
    private String nodeId;
    private String catalogId;
    private String chartSceneId;
    
    public String getNodeId() {
        return this.nodeId;
    }
    
    public void setNodeId(final String nodeId) {
        this.nodeId = nodeId;
    }
    
    public String getCatalogId() {
        return this.catalogId;
    }
    
    public void setCatalogId(final String catalogId) {
        this.catalogId = catalogId;
    }
    
    public String getChartSceneId() {
        return this.chartSceneId;
    }
    
    public void setChartSceneId(final String chartSceneId) {
        this.chartSceneId = chartSceneId;
    }
}
