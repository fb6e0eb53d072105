/*
 * Holds summary details of a graph database: the label type names with a total, the relation type
 * names with a total, and a list of GraphLabelDTO entries for label names and aliases. It is a
 * mutable bean filled through setters and read through getters, with Swagger annotations labelling
 * each property. equals and hashCode cover all five properties in the same order, the two counts
 * first, so a change to any property or to a stored list changes both.
 */
package com.garralin.adf.dms.datasource.dto.graph;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * Graph 图库，图库信息详情模型
 **/
public class GraphDatabaseDetailDTO {

    @ApiModelProperty(value = "标签类型列表")
    private List<String> labelTypes;
    /**
     * labelCont is a Long, so it is null until set, and nothing here ties it to the size of
     * labelTypes; the same holds for relationCount and relationTypes.
     */
    @ApiModelProperty(value = "标签总数")
    private Long labelCont;

    @ApiModelProperty(value = "关系类型列表")
    private List<String> relationTypes;
    @ApiModelProperty(value = "关系总数")
    private Long relationCount;

    /**
     * Stored and returned by reference like the other lists, so edits made through the getter show
     * in this object.
     */
    @ApiModelProperty(value = "标签名称与别名")
    private List<GraphLabelDTO> graphLabels;

    public List<String> getLabelTypes() {
        return this.labelTypes;
    }

    public Long getLabelCont() {
        return this.labelCont;
    }

    public List<String> getRelationTypes() {
        return this.relationTypes;
    }

    public Long getRelationCount() {
        return this.relationCount;
    }

    public List<GraphLabelDTO> getGraphLabels() {
        return this.graphLabels;
    }

    public void setLabelTypes(final List<String> labelTypes) {
        this.labelTypes = labelTypes;
    }

    public void setLabelCont(final Long labelCont) {
        this.labelCont = labelCont;
    }

    public void setRelationTypes(final List<String> relationTypes) {
        this.relationTypes = relationTypes;
    }

    public void setRelationCount(final Long relationCount) {
        this.relationCount = relationCount;
    }

    public void setGraphLabels(final List<GraphLabelDTO> graphLabels) {
        this.graphLabels = graphLabels;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GraphDatabaseDetailDTO)) return false;
        final GraphDatabaseDetailDTO other = (GraphDatabaseDetailDTO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$labelCont = this.getLabelCont();
        final Object other$labelCont = other.getLabelCont();
        if (this$labelCont == null ? other$labelCont != null : !this$labelCont.equals(other$labelCont))
            return false;
        final Object this$relationCount = this.getRelationCount();
        final Object other$relationCount = other.getRelationCount();
        if (this$relationCount == null ? other$relationCount != null : !this$relationCount.equals(other$relationCount))
            return false;
        final Object this$labelTypes = this.getLabelTypes();
        final Object other$labelTypes = other.getLabelTypes();
        if (this$labelTypes == null ? other$labelTypes != null : !this$labelTypes.equals(other$labelTypes))
            return false;
        final Object this$relationTypes = this.getRelationTypes();
        final Object other$relationTypes = other.getRelationTypes();
        if (this$relationTypes == null ? other$relationTypes != null : !this$relationTypes.equals(other$relationTypes))
            return false;
        final Object this$graphLabels = this.getGraphLabels();
        final Object other$graphLabels = other.getGraphLabels();
        if (this$graphLabels == null ? other$graphLabels != null : !this$graphLabels.equals(other$graphLabels))
            return false;
        return true;
    }

    /**
     * A subclass that adds state can override this so that its instances never equal plain
     * instances of this class.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof GraphDatabaseDetailDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $labelCont = this.getLabelCont();
        result = result * PRIME + ($labelCont == null ? 43 : $labelCont.hashCode());
        final Object $relationCount = this.getRelationCount();
        result = result * PRIME + ($relationCount == null ? 43 : $relationCount.hashCode());
        final Object $labelTypes = this.getLabelTypes();
        result = result * PRIME + ($labelTypes == null ? 43 : $labelTypes.hashCode());
        final Object $relationTypes = this.getRelationTypes();
        result = result * PRIME + ($relationTypes == null ? 43 : $relationTypes.hashCode());
        final Object $graphLabels = this.getGraphLabels();
        result = result * PRIME + ($graphLabels == null ? 43 : $graphLabels.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "GraphDatabaseDetailDTO(labelTypes=" + this.getLabelTypes() + ", labelCont=" + this.getLabelCont() + ", relationTypes=" + this.getRelationTypes() + ", relationCount=" + this.getRelationCount() + ", graphLabels=" + this.getGraphLabels() + ")";
    }
}
