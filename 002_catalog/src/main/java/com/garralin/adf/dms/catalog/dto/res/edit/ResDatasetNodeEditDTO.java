/*
 * Request body for editing a dataset node in the resource catalog. It carries the node's id and
 * name, boolean display flags, the field list, a display level range, a rectangular extent and two
 * nested configuration objects. equals, hashCode and toString each walk all fifteen fields, and
 * they reach into the nested objects through those objects' own methods.
 * ResDatasetNodeExtendConfig is one of those nested types, so its equality rules are part of this
 * class's equality. The required markers only affect the generated API documentation; nothing in
 * this class checks that a field is present.
 */
package com.garralin.adf.dms.catalog.dto.res.edit;

import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * @Description 编辑资源目录数据集节点属性
 */
@ApiModel("编辑资源目录数据集节点属性")
public class ResDatasetNodeEditDTO {
    @ApiModelProperty(value = "节点ID", required = true)
    private String nodeId;
    @ApiModelProperty(value = "节点名称", required = true)
    private String nodeName;
    /**
     * The three flags are Boolean wrappers, so each can be true, false or null; equals treats null
     * as distinct from false, and a caller that unboxes a null flag will throw.
     */
    @ApiModelProperty(value = "启动时加载", required = true)
    private Boolean autoload;
    @ApiModelProperty(value = "可选择", required = true)
    private Boolean canChoose;
    @ApiModelProperty(value = "可查询", required = true)
    private Boolean canQuery;
    /**
     * The list is stored by reference. A caller that keeps and later edits the list it passed in
     * also changes this object's equality and hash code.
     */
    @ApiModelProperty("字段信息")
    private List<CatalogDataNodeFieldsDTO> fields;
    /**
     * The two levels are independent Integers; nothing here requires minLevel to be at most
     * maxLevel or either to be non-null.
     */
    @ApiModelProperty("最小显示级别")
    private Integer minLevel;
    @ApiModelProperty("最大显示级别")
    private Integer maxLevel;
    @ApiModelProperty("模糊处理")
    private Boolean serviceVague;
    /**
     * The four doubles describe an extent by its low and high x and y. No ordering such as xmin <=
     * xmax is enforced, and any of them may be null.
     */
    @ApiModelProperty("显示范围-xmin")
    private Double xmin;
    @ApiModelProperty("显示范围-ymin")
    private Double ymin;
    @ApiModelProperty("显示范围-xmax")
    private Double xmax;
    @ApiModelProperty("四至-ymax")
    private Double ymax;
    /**
     * The nested extension settings; equals and hashCode below delegate to
     * ResDatasetNodeExtendConfig's own field-by-field versions.
     */
    @ApiModelProperty("扩展属性配置")
    private ResDatasetNodeExtendConfig extendConfig;
    /**
     * Compared and hashed through ResDatasetNodeOtherConfig's own equals and hashCode, whatever
     * those do.
     */
    @ApiModelProperty("其他应用配置")
    private ResDatasetNodeOtherConfig otherConfig;

    public String getNodeId() {
        return this.nodeId;
    }

    public String getNodeName() {
        return this.nodeName;
    }

    public Boolean getAutoload() {
        return this.autoload;
    }

    public Boolean getCanChoose() {
        return this.canChoose;
    }

    public Boolean getCanQuery() {
        return this.canQuery;
    }

    public List<CatalogDataNodeFieldsDTO> getFields() {
        return this.fields;
    }

    public Integer getMinLevel() {
        return this.minLevel;
    }

    public Integer getMaxLevel() {
        return this.maxLevel;
    }

    public Boolean getServiceVague() {
        return this.serviceVague;
    }

    public Double getXmin() {
        return this.xmin;
    }

    public Double getYmin() {
        return this.ymin;
    }

    public Double getXmax() {
        return this.xmax;
    }

    public Double getYmax() {
        return this.ymax;
    }

    public ResDatasetNodeExtendConfig getExtendConfig() {
        return this.extendConfig;
    }

    public ResDatasetNodeOtherConfig getOtherConfig() {
        return this.otherConfig;
    }

    public void setNodeId(final String nodeId) {
        this.nodeId = nodeId;
    }

    public void setNodeName(final String nodeName) {
        this.nodeName = nodeName;
    }

    public void setAutoload(final Boolean autoload) {
        this.autoload = autoload;
    }

    public void setCanChoose(final Boolean canChoose) {
        this.canChoose = canChoose;
    }

    public void setCanQuery(final Boolean canQuery) {
        this.canQuery = canQuery;
    }

    public void setFields(final List<CatalogDataNodeFieldsDTO> fields) {
        this.fields = fields;
    }

    public void setMinLevel(final Integer minLevel) {
        this.minLevel = minLevel;
    }

    public void setMaxLevel(final Integer maxLevel) {
        this.maxLevel = maxLevel;
    }

    public void setServiceVague(final Boolean serviceVague) {
        this.serviceVague = serviceVague;
    }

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

    public void setExtendConfig(final ResDatasetNodeExtendConfig extendConfig) {
        this.extendConfig = extendConfig;
    }

    public void setOtherConfig(final ResDatasetNodeOtherConfig otherConfig) {
        this.otherConfig = otherConfig;
    }

    /**
     * Null-safe comparison of all fields; it returns false at the first mismatch. The flags,
     * levels and coordinates come first, then the strings, the list and the nested objects.
     * Reordering the checks changes only speed, not the result.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ResDatasetNodeEditDTO)) return false;
        final ResDatasetNodeEditDTO other = (ResDatasetNodeEditDTO) o;
        // Asking the other object's canEqual lets a subclass that overrides it refuse equality
        // from both sides, so a.equals(b) and b.equals(a) agree.
        if (!other.canEqual(this)) return false;
        final Object this$autoload = this.getAutoload();
        final Object other$autoload = other.getAutoload();
        if (this$autoload == null ? other$autoload != null : !this$autoload.equals(other$autoload)) return false;
        final Object this$canChoose = this.getCanChoose();
        final Object other$canChoose = other.getCanChoose();
        if (this$canChoose == null ? other$canChoose != null : !this$canChoose.equals(other$canChoose)) return false;
        final Object this$canQuery = this.getCanQuery();
        final Object other$canQuery = other.getCanQuery();
        if (this$canQuery == null ? other$canQuery != null : !this$canQuery.equals(other$canQuery)) return false;
        final Object this$minLevel = this.getMinLevel();
        final Object other$minLevel = other.getMinLevel();
        if (this$minLevel == null ? other$minLevel != null : !this$minLevel.equals(other$minLevel)) return false;
        final Object this$maxLevel = this.getMaxLevel();
        final Object other$maxLevel = other.getMaxLevel();
        if (this$maxLevel == null ? other$maxLevel != null : !this$maxLevel.equals(other$maxLevel)) return false;
        final Object this$serviceVague = this.getServiceVague();
        final Object other$serviceVague = other.getServiceVague();
        if (this$serviceVague == null ? other$serviceVague != null : !this$serviceVague.equals(other$serviceVague))
            return false;
        final Object this$xmin = this.getXmin();
        final Object other$xmin = other.getXmin();
        // Double.equals compares bit patterns, so two NaN values count as equal while 0.0 and -0.0
        // do not, unlike the == operator.
        if (this$xmin == null ? other$xmin != null : !this$xmin.equals(other$xmin)) return false;
        final Object this$ymin = this.getYmin();
        final Object other$ymin = other.getYmin();
        if (this$ymin == null ? other$ymin != null : !this$ymin.equals(other$ymin)) return false;
        final Object this$xmax = this.getXmax();
        final Object other$xmax = other.getXmax();
        if (this$xmax == null ? other$xmax != null : !this$xmax.equals(other$xmax)) return false;
        final Object this$ymax = this.getYmax();
        final Object other$ymax = other.getYmax();
        if (this$ymax == null ? other$ymax != null : !this$ymax.equals(other$ymax)) return false;
        final Object this$nodeId = this.getNodeId();
        final Object other$nodeId = other.getNodeId();
        if (this$nodeId == null ? other$nodeId != null : !this$nodeId.equals(other$nodeId)) return false;
        final Object this$nodeName = this.getNodeName();
        final Object other$nodeName = other.getNodeName();
        if (this$nodeName == null ? other$nodeName != null : !this$nodeName.equals(other$nodeName)) return false;
        final Object this$fields = this.getFields();
        final Object other$fields = other.getFields();
        // List.equals requires the same size and pairwise equal elements in the same order, so the
        // same fields in a different order make two edits unequal.
        if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields)) return false;
        final Object this$extendConfig = this.getExtendConfig();
        final Object other$extendConfig = other.getExtendConfig();
        if (this$extendConfig == null ? other$extendConfig != null : !this$extendConfig.equals(other$extendConfig))
            return false;
        final Object this$otherConfig = this.getOtherConfig();
        final Object other$otherConfig = other.getOtherConfig();
        if (this$otherConfig == null ? other$otherConfig != null : !this$otherConfig.equals(other$otherConfig))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ResDatasetNodeEditDTO;
    }

    /**
     * Uses the same fifteen fields as equals, so equal objects always hash alike. Each step
     * multiplies by 59 and adds the field's hash, or 43 for null. With fifteen steps the int
     * overflows and wraps silently, which is harmless for hashing. Mutating any field after
     * storing the object in a hash-based collection makes it unfindable there.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $autoload = this.getAutoload();
        result = result * PRIME + ($autoload == null ? 43 : $autoload.hashCode());
        final Object $canChoose = this.getCanChoose();
        result = result * PRIME + ($canChoose == null ? 43 : $canChoose.hashCode());
        final Object $canQuery = this.getCanQuery();
        result = result * PRIME + ($canQuery == null ? 43 : $canQuery.hashCode());
        final Object $minLevel = this.getMinLevel();
        result = result * PRIME + ($minLevel == null ? 43 : $minLevel.hashCode());
        final Object $maxLevel = this.getMaxLevel();
        result = result * PRIME + ($maxLevel == null ? 43 : $maxLevel.hashCode());
        final Object $serviceVague = this.getServiceVague();
        result = result * PRIME + ($serviceVague == null ? 43 : $serviceVague.hashCode());
        final Object $xmin = this.getXmin();
        result = result * PRIME + ($xmin == null ? 43 : $xmin.hashCode());
        final Object $ymin = this.getYmin();
        result = result * PRIME + ($ymin == null ? 43 : $ymin.hashCode());
        final Object $xmax = this.getXmax();
        result = result * PRIME + ($xmax == null ? 43 : $xmax.hashCode());
        final Object $ymax = this.getYmax();
        result = result * PRIME + ($ymax == null ? 43 : $ymax.hashCode());
        final Object $nodeId = this.getNodeId();
        result = result * PRIME + ($nodeId == null ? 43 : $nodeId.hashCode());
        final Object $nodeName = this.getNodeName();
        result = result * PRIME + ($nodeName == null ? 43 : $nodeName.hashCode());
        final Object $fields = this.getFields();
        result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
        final Object $extendConfig = this.getExtendConfig();
        result = result * PRIME + ($extendConfig == null ? 43 : $extendConfig.hashCode());
        final Object $otherConfig = this.getOtherConfig();
        result = result * PRIME + ($otherConfig == null ? 43 : $otherConfig.hashCode());
        return result;
    }

    /**
     * Lists every field by name. The list and nested configs appear through their own toString, so
     * the output can be long when many fields are present.
     */
    @Override
    public String toString() {
        return "ResDatasetNodeEditDTO(nodeId=" + this.getNodeId() + ", nodeName=" + this.getNodeName() + ", autoload=" + this.getAutoload() + ", canChoose=" + this.getCanChoose() + ", canQuery=" + this.getCanQuery() + ", fields=" + this.getFields() + ", minLevel=" + this.getMinLevel() + ", maxLevel=" + this.getMaxLevel() + ", serviceVague=" + this.getServiceVague() + ", xmin=" + this.getXmin() + ", ymin=" + this.getYmin() + ", xmax=" + this.getXmax() + ", ymax=" + this.getYmax() + ", extendConfig=" + this.getExtendConfig() + ", otherConfig=" + this.getOtherConfig() + ")";
    }
}
