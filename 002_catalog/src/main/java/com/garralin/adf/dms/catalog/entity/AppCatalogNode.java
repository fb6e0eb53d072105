/*
 * Mutable, serializable record of one node in a catalog: String keys (appCatalogId, datasetId,
 * resNodeId, fatherId), display and query settings, a start view, a level range, a bounding box
 * and assorted Short flags. Unlike AppCatalog, identity rests on the id alone. equals and hashCode
 * read only the id, so two nodes with the same id are equal even when every other field differs.
 * Accessors store and return values unchanged and check nothing, so the id should be assigned
 * before a node enters a hash-based collection.
 */
package com.garralin.adf.dms.catalog.entity;

import java.io.Serializable;

public class AppCatalogNode implements Serializable{
    /**
     * The only field that equality and hashing look at.
     */
    private String id;
    private String appCatalogId;
    private String datasetId;
    private String resNodeId;
    private String datasetName;
    private String nodeName;
    /**
     * The type codes are raw Integers with no enum or range check; this class defines no meaning
     * for any number.
     */
    private Integer nodeType;
    private Integer datasetType;
    private Integer serviceType;
    private Integer tileType;
    private Integer datumType;
    private Integer modelType;
    private Integer featureType;
    private String des;
    /**
     * Stored as a plain String key; nothing in this class resolves it to another node object.
     */
    private String fatherId;
    /**
     * order and layerOrder are separate Integer fields, and neither takes part in equals or
     * hashCode.
     */
    private Integer order;
    /**
     * Flags are Shorts rather than booleans, and any short value or null is stored without checks.
     */
    private Short autoload;
    private Short canChoose;
    private Short canQuery;
    /**
     * render, datasetRender, aggregationSetting and extension are free-form Strings; this class
     * neither parses nor validates their contents.
     */
    private String render;
    private Short isDefault;
    /**
     * Kept as an opaque String; this class never builds or runs anything from it.
     */
    private String defineQueryString;
    /**
     * Start view center and scale are independent boxed Doubles, not checked to be set together.
     */
    private Short useStartLocation;
    private Double startCenterX;
    private Double startCenterY;
    private Double startScale;
    /**
     * Declared as Object, so any value fits. Because the class is Serializable, Java serialization
     * of a node throws NotSerializableException if this field holds a non-serializable object.
     */
    private Object picture;
    private Integer layerOrder;
    private String dataPhase;
    private String datasetRender;
    private Short showAggregation;
    private String aggregationSetting;
    private Integer serviceFormat;
    private Short showTimeLine;
    /**
     * Level range with no check that minLevel does not exceed maxLevel; either may be null.
     */
    private Integer minLevel;
    private Integer maxLevel;
    private Short serviceVague;
    /**
     * Bounding box held as four separate Doubles; nothing enforces xmin <= xmax or ymin <= ymax,
     * or that all four are present.
     */
    private Double xmin;
    private Double ymin;
    private Double xmax;
    private Double ymax;
    private String extension;
    private String nodePhase;
    private Short showLabel;
    private Integer favorite;
    private Short autoloadChart;
    private String chartUrl;
    
    /**
     * The this == obj test is what lets a node with a null id equal itself. Any other comparison
     * involving a null-id node, on either side, returns false: this.getId() must be non-null, and
     * String.equals(null) is false. For example, two nodes with id "a" but names "x" and "y" are
     * equal. The instanceof test also accepts subclasses.
     */
    public boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (obj instanceof AppCatalogNode) return this.getId() != null && this.getId().equals(((AppCatalogNode) obj).getId());
        return false;
    }
    /**
     * Matches equals: a non-null id gives the id's String hash (id "a" yields 97 for both nodes in
     * the example above). A null id falls back to Object's identity hash, which is consistent
     * because such a node equals only itself.
     */
    public int hashCode() {
        return this.getId() == null ? super.hashCode() : this.getId().hashCode();
    }
    public String getId() {
        return id;
    }
    public String getAppCatalogId() {
        return appCatalogId;
    }
    public String getDatasetId() {
        return datasetId;
    }
    public String getResNodeId() {
        return resNodeId;
    }
    public String getDatasetName() {
        return datasetName;
    }
    public String getNodeName() {
        return nodeName;
    }
    public Integer getNodeType() {
        return nodeType;
    }
    public Integer getDatasetType() {
        return datasetType;
    }
    public Integer getServiceType() {
        return serviceType;
    }
    public Integer getTileType() {
        return tileType;
    }
    public Integer getDatumType() {
        return datumType;
    }
    public Integer getModelType() {
        return modelType;
    }
    public Integer getFeatureType() {
        return featureType;
    }
    public String getDes() {
        return des;
    }
    public String getFatherId() {
        return fatherId;
    }
    public Integer getOrder() {
        return order;
    }
    public Short getAutoload() {
        return autoload;
    }
    public Short getCanChoose() {
        return canChoose;
    }
    public Short getCanQuery() {
        return canQuery;
    }
    public String getRender() {
        return render;
    }
    public Short getIsDefault() {
        return isDefault;
    }
    public String getDefineQueryString() {
        return defineQueryString;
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
    public Object getPicture() {
        return picture;
    }
    public Integer getLayerOrder() {
        return layerOrder;
    }
    public String getDataPhase() {
        return dataPhase;
    }
    public String getDatasetRender() {
        return datasetRender;
    }
    public Short getShowAggregation() {
        return showAggregation;
    }
    public String getAggregationSetting() {
        return aggregationSetting;
    }
    public Integer getServiceFormat() {
        return serviceFormat;
    }
    public Short getShowTimeLine() {
        return showTimeLine;
    }
    public Integer getMinLevel() {
        return minLevel;
    }
    public Integer getMaxLevel() {
        return maxLevel;
    }
    public Short getServiceVague() {
        return serviceVague;
    }
    public Double getXmin() {
        return xmin;
    }
    public Double getYmin() {
        return ymin;
    }
    public Double getXmax() {
        return xmax;
    }
    public Double getYmax() {
        return ymax;
    }
    public String getExtension() {
        return extension;
    }
    public String getNodePhase() {
        return nodePhase;
    }
    public Short getShowLabel() {
        return showLabel;
    }
    public Integer getFavorite() {
        return favorite;
    }
    public Short getAutoloadChart() {
        return autoloadChart;
    }
    /**
     * Changing the id changes both equality and hash, so a node already stored in a HashSet or as
     * a HashMap key cannot be found again after this call.
     */
    public void setId(final String id) {
        this.id = id;
    }
    public void setAppCatalogId(final String appCatalogId) {
        this.appCatalogId = appCatalogId;
    }
    public void setDatasetId(final String datasetId) {
        this.datasetId = datasetId;
    }
    public void setResNodeId(final String resNodeId) {
        this.resNodeId = resNodeId;
    }
    public void setDatasetName(final String datasetName) {
        this.datasetName = datasetName;
    }
    public void setNodeName(final String nodeName) {
        this.nodeName = nodeName;
    }
    public void setNodeType(final Integer nodeType) {
        this.nodeType = nodeType;
    }
    public void setDatasetType(final Integer datasetType) {
        this.datasetType = datasetType;
    }
    public void setServiceType(final Integer serviceType) {
        this.serviceType = serviceType;
    }
    public void setTileType(final Integer tileType) {
        this.tileType = tileType;
    }
    public void setDatumType(final Integer datumType) {
        this.datumType = datumType;
    }
    public void setModelType(final Integer modelType) {
        this.modelType = modelType;
    }
    public void setFeatureType(final Integer featureType) {
        this.featureType = featureType;
    }
    public void setDes(final String des) {
        this.des = des;
    }
    public void setFatherId(final String fatherId) {
        this.fatherId = fatherId;
    }
    public void setOrder(final Integer order) {
        this.order = order;
    }
    public void setAutoload(final Short autoload) {
        this.autoload = autoload;
    }
    public void setCanChoose(final Short canChoose) {
        this.canChoose = canChoose;
    }
    public void setCanQuery(final Short canQuery) {
        this.canQuery = canQuery;
    }
    public void setRender(final String render) {
        this.render = render;
    }
    public void setIsDefault(final Short isDefault) {
        this.isDefault = isDefault;
    }
    public void setDefineQueryString(final String defineQueryString) {
        this.defineQueryString = defineQueryString;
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
    /**
     * Accepts any object, including one that cannot be serialized.
     */
    public void setPicture(final Object picture) {
        this.picture = picture;
    }
    public void setLayerOrder(final Integer layerOrder) {
        this.layerOrder = layerOrder;
    }
    public void setDataPhase(final String dataPhase) {
        this.dataPhase = dataPhase;
    }
    public void setDatasetRender(final String datasetRender) {
        this.datasetRender = datasetRender;
    }
    public void setShowAggregation(final Short showAggregation) {
        this.showAggregation = showAggregation;
    }
    public void setAggregationSetting(final String aggregationSetting) {
        this.aggregationSetting = aggregationSetting;
    }
    public void setServiceFormat(final Integer serviceFormat) {
        this.serviceFormat = serviceFormat;
    }
    public void setShowTimeLine(final Short showTimeLine) {
        this.showTimeLine = showTimeLine;
    }
    public void setMinLevel(final Integer minLevel) {
        this.minLevel = minLevel;
    }
    public void setMaxLevel(final Integer maxLevel) {
        this.maxLevel = maxLevel;
    }
    public void setServiceVague(final Short serviceVague) {
        this.serviceVague = serviceVague;
    }
    /**
     * No ordering check against xmax.
     */
    public void setXmin(final Double xmin) {
        this.xmin = xmin;
    }
    public void setYmin(final Double ymin) {
        this.ymin = ymin;
    }
    public void setXmax(final Double xmax) {
        this.xmax = xmax;
    }
    public void setYmax(final Double ymax) {
        this.ymax = ymax;
    }
    public void setExtension(final String extension) {
        this.extension = extension;
    }
    public void setNodePhase(final String nodePhase) {
        this.nodePhase = nodePhase;
    }
    public void setShowLabel(final Short showLabel) {
        this.showLabel = showLabel;
    }
    public void setFavorite(final Integer favorite) {
        this.favorite = favorite;
    }
    public void setAutoloadChart(final Short autoloadChart) {
        this.autoloadChart = autoloadChart;
    }
    /**
     * Like every field except id, chartUrl is ignored by equals and hashCode.
     */
    public String getChartUrl() {
        return chartUrl;
    }
    public void setChartUrl(final String chartUrl) {
        this.chartUrl = chartUrl;
    }
    /**
     * Concatenates each getter's value into one string, with null printed as null. picture is
     * printed through its own toString, so its text depends on the stored object's class.
     */
    public String toString() {
        return "AppCatalogNode(id=" + this.getId() + ", appCatalogId=" + this.getAppCatalogId() + ", datasetId=" + this.getDatasetId() + ", resNodeId=" + this.getResNodeId() + ", datasetName=" + this.getDatasetName() + ", nodeName=" + this.getNodeName() + ", nodeType=" + this.getNodeType() + ", datasetType=" + this.getDatasetType() + ", serviceType=" + this.getServiceType() + ", tileType=" + this.getTileType() + ", datumType=" + this.getDatumType() + ", modelType=" + this.getModelType() + ", featureType=" + this.getFeatureType() + ", des=" + this.getDes() + ", fatherId=" + this.getFatherId() + ", order=" + this.getOrder() + ", autoload=" + this.getAutoload() + ", canChoose=" + this.getCanChoose() + ", canQuery=" + this.getCanQuery() + ", render=" + this.getRender() + ", isDefault=" + this.getIsDefault() + ", defineQueryString=" + this.getDefineQueryString() + ", useStartLocation=" + this.getUseStartLocation() + ", startCenterX=" + this.getStartCenterX() + ", startCenterY=" + this.getStartCenterY() + ", startScale=" + this.getStartScale() + ", picture=" + this.getPicture() + ", layerOrder=" + this.getLayerOrder() + ", dataPhase=" + this.getDataPhase() + ", datasetRender=" + this.getDatasetRender() + ", showAggregation=" + this.getShowAggregation() + ", aggregationSetting=" + this.getAggregationSetting() + ", serviceFormat=" + this.getServiceFormat() + ", showTimeLine=" + this.getShowTimeLine() + ", minLevel=" + this.getMinLevel() + ", maxLevel=" + this.getMaxLevel() + ", serviceVague=" + this.getServiceVague() + ", xmin=" + this.getXmin() + ", ymin=" + this.getYmin() + ", xmax=" + this.getXmax() + ", ymax=" + this.getYmax() + ", extension=" + this.getExtension() + ", nodePhase=" + this.getNodePhase() + ", showLabel=" + this.getShowLabel() + ", favorite=" + this.getFavorite() + ", autoloadChart=" + this.getAutoloadChart() + ")";
    }

}
