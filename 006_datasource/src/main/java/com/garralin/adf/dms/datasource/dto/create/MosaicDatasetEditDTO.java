/*
 * Carries an edit request for a mosaic dataset: an id, an alias, a data phase, an invalid value,
 * an extent and a nested set of field edits. Every property is optional in shape, since each is an
 * object type and nothing here checks for null. equals, hashCode and toString all read the same
 * six properties through the getters. The extent and fields comparisons rely on the equality of
 * ExtentDTO and FieldsEditDTO themselves.
 */
package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.ExtentDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("镶嵌数据集修改对象")
public class MosaicDatasetEditDTO {
    @ApiModelProperty("数据集id")
    private String id;
    @ApiModelProperty("别名")
    private String aliasName;
    @ApiModelProperty("数据时相")
    private String dataPhase;
    /**
     * A boxed Double rather than a primitive double, so the value can also be null.
     */
    @ApiModelProperty("无效值")
    private Double invalidValue;
    @ApiModelProperty("范围")
    private ExtentDTO extent;
    /**
     * required = false only affects the API description; this class itself performs no presence
     * check.
     */
    @ApiModelProperty(value = "更新字段集合", required = false)
    private FieldsEditDTO fields;

    public String getId() {
        return this.id;
    }

    public String getAliasName() {
        return this.aliasName;
    }

    public String getDataPhase() {
        return this.dataPhase;
    }

    public Double getInvalidValue() {
        return this.invalidValue;
    }

    public ExtentDTO getExtent() {
        return this.extent;
    }

    public FieldsEditDTO getFields() {
        return this.fields;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setAliasName(final String aliasName) {
        this.aliasName = aliasName;
    }

    public void setDataPhase(final String dataPhase) {
        this.dataPhase = dataPhase;
    }

    /**
     * All setters mutate in place, and every property feeds hashCode. Changing one while the
     * object sits in a hash-based collection can make it unreachable there.
     */
    public void setInvalidValue(final Double invalidValue) {
        this.invalidValue = invalidValue;
    }

    public void setExtent(final ExtentDTO extent) {
        this.extent = extent;
    }

    public void setFields(final FieldsEditDTO fields) {
        this.fields = fields;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MosaicDatasetEditDTO)) return false;
        final MosaicDatasetEditDTO other = (MosaicDatasetEditDTO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$invalidValue = this.getInvalidValue();
        final Object other$invalidValue = other.getInvalidValue();
        // Double.equals compares bit patterns, so NaN equals NaN, but 0.0 and -0.0 are unequal.
        if (this$invalidValue == null ? other$invalidValue != null : !this$invalidValue.equals(other$invalidValue))
            return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$aliasName = this.getAliasName();
        final Object other$aliasName = other.getAliasName();
        if (this$aliasName == null ? other$aliasName != null : !this$aliasName.equals(other$aliasName)) return false;
        final Object this$dataPhase = this.getDataPhase();
        final Object other$dataPhase = other.getDataPhase();
        if (this$dataPhase == null ? other$dataPhase != null : !this$dataPhase.equals(other$dataPhase)) return false;
        final Object this$extent = this.getExtent();
        final Object other$extent = other.getExtent();
        // Uses ExtentDTO.equals. If that type does not override it, two extents match only when
        // they are the same instance.
        if (this$extent == null ? other$extent != null : !this$extent.equals(other$extent)) return false;
        final Object this$fields = this.getFields();
        final Object other$fields = other.getFields();
        // Same rule for FieldsEditDTO: its own equals decides whether two field sets match.
        if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof MosaicDatasetEditDTO;
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order equals checks them, so equal objects get equal
        // hashes. With every field null, the running value reaches 1244954382 after five fields.
        // The sixth multiply then exceeds int range and wraps silently, which still gives a valid
        // hash.
        final int PRIME = 59;
        int result = 1;
        final Object $invalidValue = this.getInvalidValue();
        result = result * PRIME + ($invalidValue == null ? 43 : $invalidValue.hashCode());
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $aliasName = this.getAliasName();
        result = result * PRIME + ($aliasName == null ? 43 : $aliasName.hashCode());
        final Object $dataPhase = this.getDataPhase();
        result = result * PRIME + ($dataPhase == null ? 43 : $dataPhase.hashCode());
        final Object $extent = this.getExtent();
        result = result * PRIME + ($extent == null ? 43 : $extent.hashCode());
        final Object $fields = this.getFields();
        result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Nested extent and fields appear through their own toString output. A null property
        // prints as "null".
        return "MosaicDatasetEditDTO(id=" + this.getId() + ", aliasName=" + this.getAliasName() + ", dataPhase=" + this.getDataPhase() + ", invalidValue=" + this.getInvalidValue() + ", extent=" + this.getExtent() + ", fields=" + this.getFields() + ")";
    }
}
