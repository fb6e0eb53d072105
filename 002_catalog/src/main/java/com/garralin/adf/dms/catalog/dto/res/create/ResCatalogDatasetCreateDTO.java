/*
 * Request body for adding dataset nodes under a catalog parent. It carries the parent id, one
 * string of dataset ids and the position of the sibling to insert after, all read and written
 * through plain getters and setters. Equality, hashing and the text form all read the same three
 * fields, so two requests holding equal values behave as the same key in a map or set.
 */
package com.garralin.adf.dms.catalog.dto.res.create;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @Description 新增资源目录数据集节点
 */
@ApiModel("新增资源目录数据集节点")
public class ResCatalogDatasetCreateDTO {
    @ApiModelProperty(value = "父节点唯一标识", required = true)
    private String fatherId;
    /**
     * Kept as one raw string; the annotation describes several ids joined with commas, e.g.
     * "d1,d2". Nothing in this class splits, trims or checks it for duplicates.
     */
    @ApiModelProperty(value = "数据集唯一标识,多个用英文逗号隔开", required = true)
    private String datasetIds;
    /**
     * Position of the sibling the new nodes follow, counted from 1, with 0 when there is no
     * earlier sibling. As an Integer it can also be null, and nothing here rejects that or a
     * negative value.
     */
    @ApiModelProperty(value = "上一个兄弟节点的位次（位次从1开始，没有上个兄弟节点时此处为0）", required = true)
    private Integer order;

    public String getFatherId() {
        return this.fatherId;
    }

    public String getDatasetIds() {
        return this.datasetIds;
    }

    public Integer getOrder() {
        return this.order;
    }

    public void setFatherId(final String fatherId) {
        this.fatherId = fatherId;
    }

    public void setDatasetIds(final String datasetIds) {
        this.datasetIds = datasetIds;
    }

    public void setOrder(final Integer order) {
        this.order = order;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ResCatalogDatasetCreateDTO)) return false;
        final ResCatalogDatasetCreateDTO other = (ResCatalogDatasetCreateDTO) o;
        // canEqual is asked of the other object, so a subclass that overrides it can refuse
        // equality from both sides and keep the relation symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$order = this.getOrder();
        final Object other$order = other.getOrder();
        if (this$order == null ? other$order != null : !this$order.equals(other$order)) return false;
        final Object this$fatherId = this.getFatherId();
        final Object other$fatherId = other.getFatherId();
        if (this$fatherId == null ? other$fatherId != null : !this$fatherId.equals(other$fatherId)) return false;
        final Object this$datasetIds = this.getDatasetIds();
        final Object other$datasetIds = other.getDatasetIds();
        if (this$datasetIds == null ? other$datasetIds != null : !this$datasetIds.equals(other$datasetIds))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ResCatalogDatasetCreateDTO;
    }

    /**
     * Folds the three fields with multiplier 59, and a null field counts as 43; with every field
     * null the result is ((1*59+43)*59+43)*59+43 = 357642. All fields are mutable, so changing one
     * after the object is stored in a hash set or map makes it unfindable there.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $order = this.getOrder();
        result = result * PRIME + ($order == null ? 43 : $order.hashCode());
        final Object $fatherId = this.getFatherId();
        result = result * PRIME + ($fatherId == null ? 43 : $fatherId.hashCode());
        final Object $datasetIds = this.getDatasetIds();
        result = result * PRIME + ($datasetIds == null ? 43 : $datasetIds.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ResCatalogDatasetCreateDTO(fatherId=" + this.getFatherId() + ", datasetIds=" + this.getDatasetIds() + ", order=" + this.getOrder() + ")";
    }
}
