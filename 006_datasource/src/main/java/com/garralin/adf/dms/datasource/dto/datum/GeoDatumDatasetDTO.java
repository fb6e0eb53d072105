/*
 * Describes a vector spatial dataset by adding a spatial reference, an extent, a shape field name
 * and an integer feature type code to the fields inherited from DatumDatasetDTO. equals, canEqual
 * and hashCode work as one set. equals first asks the other side to accept this object through
 * canEqual, then defers to the parent's equals, then compares the four local fields null-safely.
 * hashCode folds the same four fields onto the parent's hash, so objects that compare equal also
 * hash alike.
 */
package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @ClassName GeoDatumDatasetDTO
 * @Description 矢量空间型文件数据集
 */
@ApiModel("矢量空间型文件数据集")
public class GeoDatumDatasetDTO extends DatumDatasetDTO {
    @ApiModelProperty("空间参考")
    private SpatialRefDTO spatialRef;

    @ApiModelProperty("范围")
    private ExtentDTO extent;

    @ApiModelProperty("shape字段")
    private String shapeField;

    /**
     * Integer code whose defining type is named in the notes attribute; nothing here checks that a
     * set value is one of those codes.
     */
    @ApiModelProperty(value ="要素类型", notes="com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;

    public SpatialRefDTO getSpatialRef() {
        return spatialRef;
    }

    public ExtentDTO getExtent() {
        return extent;
    }

    public String getShapeField() {
        return shapeField;
    }

    public Integer getFeatureType() {
        return featureType;
    }

    public void setSpatialRef(SpatialRefDTO spatialRef) {
        this.spatialRef = spatialRef;
    }

    public void setExtent(ExtentDTO extent) {
        this.extent = extent;
    }

    public void setShapeField(String shapeField) {
        this.shapeField = shapeField;
    }

    public void setFeatureType(Integer featureType) {
        this.featureType = featureType;
    }

    @Override
    public String toString() {
        // Prints only the four fields declared here; inherited fields do not appear in the text.
        return "GeoDatumDatasetDTO(spatialRef=" + this.getSpatialRef() + ", extent=" + this.getExtent() + ", shapeField=" + this.getShapeField() + ", featureType=" + this.getFeatureType() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GeoDatumDatasetDTO)) return false;
        final GeoDatumDatasetDTO other = (GeoDatumDatasetDTO) o;
        // Asking the other object rather than this one keeps equals symmetric when the other is a
        // subclass that overrides canEqual to refuse plain GeoDatumDatasetDTO instances.
        if (!other.canEqual((Object) this)) return false;
        if (!super.equals(o)) return false;
        final Object this$featureType = this.getFeatureType();
        final Object other$featureType = other.getFeatureType();
        if (this$featureType == null ? other$featureType != null : !this$featureType.equals(other$featureType))
            return false;
        final Object this$spatialRef = this.getSpatialRef();
        final Object other$spatialRef = other.getSpatialRef();
        if (this$spatialRef == null ? other$spatialRef != null : !this$spatialRef.equals(other$spatialRef))
            return false;
        final Object this$extent = this.getExtent();
        final Object other$extent = other.getExtent();
        if (this$extent == null ? other$extent != null : !this$extent.equals(other$extent)) return false;
        final Object this$shapeField = this.getShapeField();
        final Object other$shapeField = other.getShapeField();
        if (this$shapeField == null ? other$shapeField != null : !this$shapeField.equals(other$shapeField))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof GeoDatumDatasetDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Starts from the parent's hash because equals also requires the parent's equals to pass.
        // Each field then multiplies the running value by 59 and adds its own hash, or 43 when
        // null, and int overflow simply wraps. With a parent hash of 0, featureType 1 and the rest
        // null: 0*59+1=1, 1*59+43=102, 102*59+43=6061, 6061*59+43=357642.
        int result = super.hashCode();
        final Object $featureType = this.getFeatureType();
        result = result * PRIME + ($featureType == null ? 43 : $featureType.hashCode());
        final Object $spatialRef = this.getSpatialRef();
        result = result * PRIME + ($spatialRef == null ? 43 : $spatialRef.hashCode());
        final Object $extent = this.getExtent();
        result = result * PRIME + ($extent == null ? 43 : $extent.hashCode());
        final Object $shapeField = this.getShapeField();
        result = result * PRIME + ($shapeField == null ? 43 : $shapeField.hashCode());
        return result;
    }
}
