/*
 * Settings for attaching an extension attribute table to a dataset node: an enable flag, the id of
 * the attribute dataset, the pair of field names that join it to the node's data, and the
 * attribute fields to use. It is nested inside ResDatasetNodeEditDTO. Its equals and hashCode
 * therefore decide whether two edit requests with extension settings compare and hash alike. All
 * five fields take part in equality, hashing and the text form.
 */
package com.garralin.adf.dms.catalog.dto.res.edit;

import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * @Description 资源目录数据集扩展配置
 */
@ApiModel("资源目录数据集扩展配置")
public class ResDatasetNodeExtendConfig {
    /**
     * A Boolean wrapper: null is a third state distinct from false in equals, and unboxing it
     * directly would throw.
     */
    @ApiModelProperty("扩展属性是否可用")
    private Boolean enable;
    @ApiModelProperty("扩展属性表id")
    private String attributeDatasetId;
    /**
     * The source and target field names form the join between the node's dataset and the attribute
     * dataset. This class stores them as given, without checking that either is set or that they
     * name existing fields.
     */
    @ApiModelProperty("扩展属性关联源字段名")
    private String attributeSrcField;
    @ApiModelProperty("扩展属性关联目标字段名")
    private String attributeTargetField;
    /**
     * Stored by reference like ResDatasetNodeEditDTO.fields; later edits to the passed list change
     * this object's equality and hash.
     */
    @ApiModelProperty("扩展属性字段信息")
    private List<CatalogDataNodeFieldsDTO> attributeFields;

    public Boolean getEnable() {
        return this.enable;
    }

    public String getAttributeDatasetId() {
        return this.attributeDatasetId;
    }

    public String getAttributeSrcField() {
        return this.attributeSrcField;
    }

    public String getAttributeTargetField() {
        return this.attributeTargetField;
    }

    public List<CatalogDataNodeFieldsDTO> getAttributeFields() {
        return this.attributeFields;
    }

    public void setEnable(final Boolean enable) {
        this.enable = enable;
    }

    public void setAttributeDatasetId(final String attributeDatasetId) {
        this.attributeDatasetId = attributeDatasetId;
    }

    public void setAttributeSrcField(final String attributeSrcField) {
        this.attributeSrcField = attributeSrcField;
    }

    public void setAttributeTargetField(final String attributeTargetField) {
        this.attributeTargetField = attributeTargetField;
    }

    public void setAttributeFields(final List<CatalogDataNodeFieldsDTO> attributeFields) {
        this.attributeFields = attributeFields;
    }

    /**
     * Null-safe comparison of all five fields; it stops at the first mismatch. The attribute field
     * lists must match element by element in the same order.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ResDatasetNodeExtendConfig)) return false;
        final ResDatasetNodeExtendConfig other = (ResDatasetNodeExtendConfig) o;
        // The canEqual check on the other object keeps equality symmetric if a subclass overrides
        // canEqual.
        if (!other.canEqual(this)) return false;
        final Object this$enable = this.getEnable();
        final Object other$enable = other.getEnable();
        if (this$enable == null ? other$enable != null : !this$enable.equals(other$enable)) return false;
        final Object this$attributeDatasetId = this.getAttributeDatasetId();
        final Object other$attributeDatasetId = other.getAttributeDatasetId();
        if (this$attributeDatasetId == null ? other$attributeDatasetId != null : !this$attributeDatasetId.equals(other$attributeDatasetId))
            return false;
        final Object this$attributeSrcField = this.getAttributeSrcField();
        final Object other$attributeSrcField = other.getAttributeSrcField();
        if (this$attributeSrcField == null ? other$attributeSrcField != null : !this$attributeSrcField.equals(other$attributeSrcField))
            return false;
        final Object this$attributeTargetField = this.getAttributeTargetField();
        final Object other$attributeTargetField = other.getAttributeTargetField();
        if (this$attributeTargetField == null ? other$attributeTargetField != null : !this$attributeTargetField.equals(other$attributeTargetField))
            return false;
        final Object this$attributeFields = this.getAttributeFields();
        final Object other$attributeFields = other.getAttributeFields();
        if (this$attributeFields == null ? other$attributeFields != null : !this$attributeFields.equals(other$attributeFields))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ResDatasetNodeExtendConfig;
    }

    /**
     * Multiplies by 59 and adds each field's hash, or 43 for null. With every field null the
     * result is 1244954382, still within int range, obtained by continuing 357642 through two more
     * steps: 357642*59+43 = 21100921, then 21100921*59+43.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $enable = this.getEnable();
        result = result * PRIME + ($enable == null ? 43 : $enable.hashCode());
        final Object $attributeDatasetId = this.getAttributeDatasetId();
        result = result * PRIME + ($attributeDatasetId == null ? 43 : $attributeDatasetId.hashCode());
        final Object $attributeSrcField = this.getAttributeSrcField();
        result = result * PRIME + ($attributeSrcField == null ? 43 : $attributeSrcField.hashCode());
        final Object $attributeTargetField = this.getAttributeTargetField();
        result = result * PRIME + ($attributeTargetField == null ? 43 : $attributeTargetField.hashCode());
        final Object $attributeFields = this.getAttributeFields();
        result = result * PRIME + ($attributeFields == null ? 43 : $attributeFields.hashCode());
        return result;
    }

    /**
     * Prints all five fields, with the attribute field list shown through its own toString.
     */
    @Override
    public String toString() {
        return "ResDatasetNodeExtendConfig(enable=" + this.getEnable() + ", attributeDatasetId=" + this.getAttributeDatasetId() + ", attributeSrcField=" + this.getAttributeSrcField() + ", attributeTargetField=" + this.getAttributeTargetField() + ", attributeFields=" + this.getAttributeFields() + ")";
    }
}
