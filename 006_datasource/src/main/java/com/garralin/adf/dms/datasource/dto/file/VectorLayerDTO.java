/*
 * Carries the description of one vector layer: its name, alias, a numeric feature type code,
 * spatial reference, extent and field list, as a mutable bean whose properties Swagger documents
 * through the annotations. Callers fill it with the setters and read it with the getters. No value
 * is checked or copied, so the reference passed in is the one handed back. equals, hashCode and
 * toString all walk the same six properties, so two layers holding equal values compare equal and
 * hash alike.
 */
package com.garralin.adf.dms.datasource.dto.file;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * 要素类型信息（矢量图层基本信息）
 **/
@ApiModel(value = "空间矢量图层信息")
public class VectorLayerDTO {
    @ApiModelProperty(value = "名称")
    private String name;
    @ApiModelProperty(value = "别名")
    private String aliasName;
    /**
     * Held as a plain Integer whose meaning the annotation's notes tie to the FeatureType type;
     * nothing here limits which numbers may be stored, and it may be null when unset.
     */
    @ApiModelProperty(value = "要素类型", notes = "com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;
    @ApiModelProperty(value = "空间参考")
    private SpatialRefDTO spatialRef;
    @ApiModelProperty(value = "范围")
    private ExtentDTO extent;
    /**
     * The list is stored and returned by reference, so adding or removing fields through it after
     * setFields changes this object, including its equals result and hashCode.
     */
    @ApiModelProperty(value = "字段列表")
    private List<FieldDTO> fields;

    public String getName() {
        return this.name;
    }

    public String getAliasName() {
        return this.aliasName;
    }

    public Integer getFeatureType() {
        return this.featureType;
    }

    public SpatialRefDTO getSpatialRef() {
        return this.spatialRef;
    }

    public ExtentDTO getExtent() {
        return this.extent;
    }

    public List<FieldDTO> getFields() {
        return this.fields;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setAliasName(final String aliasName) {
        this.aliasName = aliasName;
    }

    public void setFeatureType(final Integer featureType) {
        this.featureType = featureType;
    }

    public void setSpatialRef(final SpatialRefDTO spatialRef) {
        this.spatialRef = spatialRef;
    }

    public void setExtent(final ExtentDTO extent) {
        this.extent = extent;
    }

    public void setFields(final List<FieldDTO> fields) {
        this.fields = fields;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof VectorLayerDTO)) return false;
        final VectorLayerDTO other = (VectorLayerDTO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$featureType = this.getFeatureType();
        final Object other$featureType = other.getFeatureType();
        if (this$featureType == null ? other$featureType != null : !this$featureType.equals(other$featureType))
            return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$aliasName = this.getAliasName();
        final Object other$aliasName = other.getAliasName();
        if (this$aliasName == null ? other$aliasName != null : !this$aliasName.equals(other$aliasName)) return false;
        final Object this$spatialRef = this.getSpatialRef();
        final Object other$spatialRef = other.getSpatialRef();
        if (this$spatialRef == null ? other$spatialRef != null : !this$spatialRef.equals(other$spatialRef))
            return false;
        final Object this$extent = this.getExtent();
        final Object other$extent = other.getExtent();
        if (this$extent == null ? other$extent != null : !this$extent.equals(other$extent)) return false;
        final Object this$fields = this.getFields();
        final Object other$fields = other.getFields();
        if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields)) return false;
        return true;
    }

    /**
     * A subclass that adds state can override this so that base and subclass instances never count
     * as equal.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof VectorLayerDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $featureType = this.getFeatureType();
        result = result * PRIME + ($featureType == null ? 43 : $featureType.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $aliasName = this.getAliasName();
        result = result * PRIME + ($aliasName == null ? 43 : $aliasName.hashCode());
        final Object $spatialRef = this.getSpatialRef();
        result = result * PRIME + ($spatialRef == null ? 43 : $spatialRef.hashCode());
        final Object $extent = this.getExtent();
        result = result * PRIME + ($extent == null ? 43 : $extent.hashCode());
        final Object $fields = this.getFields();
        result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "VectorLayerDTO(name=" + this.getName() + ", aliasName=" + this.getAliasName() + ", featureType=" + this.getFeatureType() + ", spatialRef=" + this.getSpatialRef() + ", extent=" + this.getExtent() + ", fields=" + this.getFields() + ")";
    }
}
