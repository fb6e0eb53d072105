/*
 * Describes a mosaic raster dataset on top of DatumDatasetDTO's fields. It holds a spatial
 * reference, an extent, a band count, a pixel type code, an invalid value, a render index for
 * partition ranges, and a catalog dataset id that stays out of JSON. equals checks type via
 * canEqual, then the parent's equals, then all seven local fields null-safely. hashCode combines
 * the parent's hash with the same seven fields in the same order, so objects that compare equal
 * hash alike.
 */
package com.garralin.adf.dms.datasource.dto.datum;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

/**
 * @ClassName GeoMosaicDatumDatasetDTO
 * @Description 镶嵌数据集空间型文件数据集
 */
@ApiModel("镶嵌数据集空间型文件数据集")
public class GeoMosaicDatumDatasetDTO extends DatumDatasetDTO{
    @ApiModelProperty("空间参考")
    private SpatialRefDTO spatialRef;

    @ApiModelProperty("范围")
    private ExtentDTO extent;

    @ApiModelProperty("波段数量")
    private Integer bandCount;

    /**
     * Integer pixel type code; the notes attribute names the type that defines the codes, and no
     * range check is made here.
     */
    @ApiModelProperty(value ="像素类型", notes="com.garralin.adf.gis.raster.info.PixelDataType")
    private Integer pixelDataType;

    /**
     * Held as a nullable Double, so null means no value was given. equals uses Double.equals,
     * under which NaN equals NaN but 0.0 and -0.0 differ.
     */
    @ApiModelProperty("无效值")
    private Double invalidValue;

    @ApiModelProperty("分区范围渲染索引")
    private DatasetRenderDTO rangeRender;

    @JsonIgnore
    private String catalogDatasetId;

    public SpatialRefDTO getSpatialRef() {
        return spatialRef;
    }

    public ExtentDTO getExtent() {
        return extent;
    }

    public Integer getBandCount() {
        return bandCount;
    }

    public Integer getPixelDataType() {
        return pixelDataType;
    }

    public Double getInvalidValue() {
        return invalidValue;
    }

    public DatasetRenderDTO getRangeRender() {
        return rangeRender;
    }

    public String getCatalogDatasetId() {
        return catalogDatasetId;
    }

    public void setSpatialRef(SpatialRefDTO spatialRef) {
        this.spatialRef = spatialRef;
    }

    public void setExtent(ExtentDTO extent) {
        this.extent = extent;
    }

    public void setBandCount(Integer bandCount) {
        this.bandCount = bandCount;
    }

    public void setPixelDataType(Integer pixelDataType) {
        this.pixelDataType = pixelDataType;
    }

    public void setInvalidValue(Double invalidValue) {
        this.invalidValue = invalidValue;
    }

    public void setRangeRender(DatasetRenderDTO rangeRender) {
        this.rangeRender = rangeRender;
    }

    @JsonIgnore
    public void setCatalogDatasetId(String catalogDatasetId) {
        this.catalogDatasetId = catalogDatasetId;
    }

    @Override
    public String toString() {
        // Unlike the JSON form, this text includes catalogDatasetId; inherited fields are not
        // printed.
        return "GeoMosaicDatumDatasetDTO(spatialRef=" + this.getSpatialRef() + ", extent=" + this.getExtent() + ", bandCount=" + this.getBandCount() + ", pixelDataType=" + this.getPixelDataType() + ", invalidValue=" + this.getInvalidValue() + ", rangeRender=" + this.getRangeRender() + ", catalogDatasetId=" + this.getCatalogDatasetId() + ")";
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof GeoMosaicDatumDatasetDTO)) return false;
        final GeoMosaicDatumDatasetDTO other = (GeoMosaicDatumDatasetDTO) o;
        if (!other.canEqual((Object) this)) return false;
        // The parent's fields are checked before the local ones, so two mosaics that differ only
        // in inherited state are unequal. The local checks then stop at the first mismatch.
        if (!super.equals(o)) return false;
        final Object this$bandCount = this.getBandCount();
        final Object other$bandCount = other.getBandCount();
        if (this$bandCount == null ? other$bandCount != null : !this$bandCount.equals(other$bandCount)) return false;
        final Object this$pixelDataType = this.getPixelDataType();
        final Object other$pixelDataType = other.getPixelDataType();
        if (this$pixelDataType == null ? other$pixelDataType != null : !this$pixelDataType.equals(other$pixelDataType))
            return false;
        final Object this$invalidValue = this.getInvalidValue();
        final Object other$invalidValue = other.getInvalidValue();
        if (this$invalidValue == null ? other$invalidValue != null : !this$invalidValue.equals(other$invalidValue))
            return false;
        final Object this$spatialRef = this.getSpatialRef();
        final Object other$spatialRef = other.getSpatialRef();
        if (this$spatialRef == null ? other$spatialRef != null : !this$spatialRef.equals(other$spatialRef))
            return false;
        final Object this$extent = this.getExtent();
        final Object other$extent = other.getExtent();
        if (this$extent == null ? other$extent != null : !this$extent.equals(other$extent)) return false;
        final Object this$rangeRender = this.getRangeRender();
        final Object other$rangeRender = other.getRangeRender();
        if (this$rangeRender == null ? other$rangeRender != null : !this$rangeRender.equals(other$rangeRender))
            return false;
        // Comparing catalogDatasetId means two objects built from the same JSON can still be
        // unequal if code set different catalog ids on them.
        final Object this$catalogDatasetId = this.getCatalogDatasetId();
        final Object other$catalogDatasetId = other.getCatalogDatasetId();
        if (this$catalogDatasetId == null ? other$catalogDatasetId != null : !this$catalogDatasetId.equals(other$catalogDatasetId))
            return false;
        return true;
    }

    @Override
    protected boolean canEqual(final Object other) {
        return other instanceof GeoMosaicDatumDatasetDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // Each of the seven fields multiplies the running hash by 59 and adds its own hash, or 43
        // when null. From a parent hash of 0 with bandCount 3 and pixelDataType null, the first
        // steps give 3 and then 3*59+43=220. Changing any of these fields through a setter changes
        // the hash, so an instance should not be mutated while it sits in a hash-based set or
        // serves as a map key.
        int result = super.hashCode();
        final Object $bandCount = this.getBandCount();
        result = result * PRIME + ($bandCount == null ? 43 : $bandCount.hashCode());
        final Object $pixelDataType = this.getPixelDataType();
        result = result * PRIME + ($pixelDataType == null ? 43 : $pixelDataType.hashCode());
        final Object $invalidValue = this.getInvalidValue();
        result = result * PRIME + ($invalidValue == null ? 43 : $invalidValue.hashCode());
        final Object $spatialRef = this.getSpatialRef();
        result = result * PRIME + ($spatialRef == null ? 43 : $spatialRef.hashCode());
        final Object $extent = this.getExtent();
        result = result * PRIME + ($extent == null ? 43 : $extent.hashCode());
        final Object $rangeRender = this.getRangeRender();
        result = result * PRIME + ($rangeRender == null ? 43 : $rangeRender.hashCode());
        final Object $catalogDatasetId = this.getCatalogDatasetId();
        result = result * PRIME + ($catalogDatasetId == null ? 43 : $catalogDatasetId.hashCode());
        return result;
    }
}
