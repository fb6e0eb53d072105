/*
 * Collects what a caller supplies to create a file dataset: the target data source, names, the
 * file models and field definitions it uses, and its type, feature and spatial reference codes.
 * The class has no parent, so equals and hashCode cover only its own ten fields. equals uses
 * canEqual to stay symmetric with subclasses, and hashCode mixes the same fields starting from 1.
 * The required flags on the Swagger annotations only document the API; nothing in this class
 * checks that those fields are set.
 */
package com.garralin.adf.dms.datasource.dto.datum.create;

import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

/**
 * @ClassName DatumDatasetCreateDTO
 * @Description 创建文件数据集dto
 */
public class DatumDatasetCreateDTO {
    @ApiModelProperty(value = "数据源key", required = true)
    private String dsKey;

    /**
     * Marked required for the API description only; a null or blank name passes through this class
     * unchecked.
     */
    @ApiModelProperty(value = "名称", required = true)
    private String  name;

    @ApiModelProperty("别名")
    private String  aliasName;

    /**
     * List of model ids. equals compares it with List.equals, so order and duplicates matter: [1,
     * 2] and [2, 1] are not equal.
     */
    @ApiModelProperty("文件结构模型标识数组")
    private List<Long> fileModelIds;

    @ApiModelProperty("数据时相")
    private String dataPhase;

    /**
     * Integer type code whose defining type is named in notes; any Integer, including null, is
     * accepted.
     */
    @ApiModelProperty(value = "文件数据集类型", notes = "com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum")
    private Integer datumDatasetType;

    /**
     * Defaults to 0 when the value is never set, yet setSrid(null) can still clear it. equals,
     * hashCode and toString tolerate that null through their null checks.
     */
    @ApiModelProperty(value = "空间参考srid", required = true)
    private Integer srid = 0;

    @ApiModelProperty(value = "要素类型", required = true, notes = "com.garralin.adf.gis.geodb.FeatureType")
    private Integer featureType;

    /**
     * Field definitions in order; element equality for equals comes from DatumFieldDTO's own
     * equals.
     */
    @ApiModelProperty(value = "字段集合", required = true)
    private List<DatumFieldDTO> fields;

    @ApiModelProperty(value = "模型数据集类型", notes = "com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum")
    private Integer modelDatasetType;

    public String getDsKey() {
        return dsKey;
    }

    public String getName() {
        return name;
    }

    public String getAliasName() {
        return aliasName;
    }

    public List<Long> getFileModelIds() {
        return fileModelIds;
    }

    public String getDataPhase() {
        return dataPhase;
    }

    public Integer getDatumDatasetType() {
        return datumDatasetType;
    }

    public Integer getSrid() {
        return srid;
    }

    public Integer getFeatureType() {
        return featureType;
    }

    public List<DatumFieldDTO> getFields() {
        return fields;
    }

    public Integer getModelDatasetType() {
        return modelDatasetType;
    }

    public void setDsKey(String dsKey) {
        this.dsKey = dsKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public void setFileModelIds(List<Long> fileModelIds) {
        this.fileModelIds = fileModelIds;
    }

    public void setDataPhase(String dataPhase) {
        this.dataPhase = dataPhase;
    }

    public void setDatumDatasetType(Integer datumDatasetType) {
        this.datumDatasetType = datumDatasetType;
    }

    public void setSrid(Integer srid) {
        this.srid = srid;
    }

    public void setFeatureType(Integer featureType) {
        this.featureType = featureType;
    }

    public void setFields(List<DatumFieldDTO> fields) {
        this.fields = fields;
    }

    public void setModelDatasetType(Integer modelDatasetType) {
        this.modelDatasetType = modelDatasetType;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DatumDatasetCreateDTO)) return false;
        final DatumDatasetCreateDTO other = (DatumDatasetCreateDTO) o;
        // Asking the other object whether it accepts this one lets a subclass that overrides
        // canEqual refuse comparison with a plain DatumDatasetCreateDTO. This keeps equals
        // symmetric in both directions.
        if (!other.canEqual((Object) this)) return false;
        // The integer codes are compared before the strings and lists; the order only decides how
        // early a mismatch returns, not the result.
        final Object this$datumDatasetType = this.getDatumDatasetType();
        final Object other$datumDatasetType = other.getDatumDatasetType();
        if (this$datumDatasetType == null ? other$datumDatasetType != null : !this$datumDatasetType.equals(other$datumDatasetType))
            return false;
        final Object this$srid = this.getSrid();
        final Object other$srid = other.getSrid();
        if (this$srid == null ? other$srid != null : !this$srid.equals(other$srid)) return false;
        final Object this$featureType = this.getFeatureType();
        final Object other$featureType = other.getFeatureType();
        if (this$featureType == null ? other$featureType != null : !this$featureType.equals(other$featureType))
            return false;
        final Object this$modelDatasetType = this.getModelDatasetType();
        final Object other$modelDatasetType = other.getModelDatasetType();
        if (this$modelDatasetType == null ? other$modelDatasetType != null : !this$modelDatasetType.equals(other$modelDatasetType))
            return false;
        final Object this$dsKey = this.getDsKey();
        final Object other$dsKey = other.getDsKey();
        if (this$dsKey == null ? other$dsKey != null : !this$dsKey.equals(other$dsKey)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$aliasName = this.getAliasName();
        final Object other$aliasName = other.getAliasName();
        if (this$aliasName == null ? other$aliasName != null : !this$aliasName.equals(other$aliasName))
            return false;
        final Object this$fileModelIds = this.getFileModelIds();
        final Object other$fileModelIds = other.getFileModelIds();
        if (this$fileModelIds == null ? other$fileModelIds != null : !this$fileModelIds.equals(other$fileModelIds))
            return false;
        final Object this$dataPhase = this.getDataPhase();
        final Object other$dataPhase = other.getDataPhase();
        if (this$dataPhase == null ? other$dataPhase != null : !this$dataPhase.equals(other$dataPhase)) return false;
        final Object this$fields = this.getFields();
        final Object other$fields = other.getFields();
        if (this$fields == null ? other$fields != null : !this$fields.equals(other$fields)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DatumDatasetCreateDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        // With no parent hash to include, the seed is 1; each field then multiplies by 59 and adds
        // its own hash, or 43 for null. A fresh object has datumDatasetType null and srid 0. That
        // gives 1*59+43=102 and then 102*59+0=6018 before the remaining fields are mixed in.
        int result = 1;
        final Object $datumDatasetType = this.getDatumDatasetType();
        result = result * PRIME + ($datumDatasetType == null ? 43 : $datumDatasetType.hashCode());
        final Object $srid = this.getSrid();
        result = result * PRIME + ($srid == null ? 43 : $srid.hashCode());
        final Object $featureType = this.getFeatureType();
        result = result * PRIME + ($featureType == null ? 43 : $featureType.hashCode());
        final Object $modelDatasetType = this.getModelDatasetType();
        result = result * PRIME + ($modelDatasetType == null ? 43 : $modelDatasetType.hashCode());
        final Object $dsKey = this.getDsKey();
        result = result * PRIME + ($dsKey == null ? 43 : $dsKey.hashCode());
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $aliasName = this.getAliasName();
        result = result * PRIME + ($aliasName == null ? 43 : $aliasName.hashCode());
        final Object $fileModelIds = this.getFileModelIds();
        // List hashes depend on element order, matching the order-sensitive List.equals used
        // above, and the fields list hash relies on DatumFieldDTO.hashCode.
        result = result * PRIME + ($fileModelIds == null ? 43 : $fileModelIds.hashCode());
        final Object $dataPhase = this.getDataPhase();
        result = result * PRIME + ($dataPhase == null ? 43 : $dataPhase.hashCode());
        final Object $fields = this.getFields();
        result = result * PRIME + ($fields == null ? 43 : $fields.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists are printed through their own toString, so each DatumFieldDTO appears in whatever
        // form that class gives it.
        return "DatumDatasetCreateDTO(dsKey=" + this.getDsKey() + ", name=" + this.getName() + ", aliasName=" + this.getAliasName() + ", fileModelIds=" + this.getFileModelIds() + ", dataPhase=" + this.getDataPhase() + ", datumDatasetType=" + this.getDatumDatasetType() + ", srid=" + this.getSrid() + ", featureType=" + this.getFeatureType() + ", fields=" + this.getFields() + ", modelDatasetType=" + this.getModelDatasetType() + ")";
    }
}
