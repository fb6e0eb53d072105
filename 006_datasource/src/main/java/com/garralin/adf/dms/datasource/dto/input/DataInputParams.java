/*
 * Describes one import into the target dataset named by datasetId. It has slots for a source file
 * path and for a source dataset id, along with a map pairing source field names with target field
 * names. Two flags cover overwriting existing data and building a render index after the import.
 * Nothing here requires either source or forbids both. equals, hashCode and toString use all six
 * properties.
 */
package com.garralin.adf.dms.datasource.dto.input;

import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

/**
 * 数据导入参数
 **/
public class DataInputParams {

    @ApiModelProperty(value = "目标数据集ID")
    private String datasetId;
    @ApiModelProperty(value = "数据文件路径")
    private String dataPath;

    @ApiModelProperty(value = "源数据集id")
    private String sourceDatasetId;
    /**
     * Keys are source field names and values are target field names. Being a Map, each source
     * field maps to at most one target, while two sources may name the same target. The map is
     * kept by reference, so later edits to it change this object.
     */
    @ApiModelProperty(value = "字段匹配（源-目标）")
    private Map<String, String> fieldMap;

    /**
     * Both flags are Boolean objects, so each may be null when the caller leaves it unset; this
     * class supplies no default for either.
     */
    @ApiModelProperty(value = "是否覆盖已有数据")
    private Boolean overwrite;
    @ApiModelProperty(value = "导入后自动创建渲染索引")
    private Boolean autoCreateIndex;

    public String getDatasetId() {
        return this.datasetId;
    }

    public String getDataPath() {
        return this.dataPath;
    }

    public String getSourceDatasetId() {
        return this.sourceDatasetId;
    }

    public Map<String, String> getFieldMap() {
        return this.fieldMap;
    }

    public Boolean getOverwrite() {
        return this.overwrite;
    }

    public Boolean getAutoCreateIndex() {
        return this.autoCreateIndex;
    }

    public void setDatasetId(final String datasetId) {
        this.datasetId = datasetId;
    }

    public void setDataPath(final String dataPath) {
        this.dataPath = dataPath;
    }

    public void setSourceDatasetId(final String sourceDatasetId) {
        this.sourceDatasetId = sourceDatasetId;
    }

    public void setFieldMap(final Map<String, String> fieldMap) {
        this.fieldMap = fieldMap;
    }

    public void setOverwrite(final Boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setAutoCreateIndex(final Boolean autoCreateIndex) {
        this.autoCreateIndex = autoCreateIndex;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof DataInputParams)) return false;
        final DataInputParams other = (DataInputParams) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$overwrite = this.getOverwrite();
        final Object other$overwrite = other.getOverwrite();
        if (this$overwrite == null ? other$overwrite != null : !this$overwrite.equals(other$overwrite)) return false;
        final Object this$autoCreateIndex = this.getAutoCreateIndex();
        final Object other$autoCreateIndex = other.getAutoCreateIndex();
        if (this$autoCreateIndex == null ? other$autoCreateIndex != null : !this$autoCreateIndex.equals(other$autoCreateIndex))
            return false;
        final Object this$datasetId = this.getDatasetId();
        final Object other$datasetId = other.getDatasetId();
        if (this$datasetId == null ? other$datasetId != null : !this$datasetId.equals(other$datasetId)) return false;
        final Object this$dataPath = this.getDataPath();
        final Object other$dataPath = other.getDataPath();
        if (this$dataPath == null ? other$dataPath != null : !this$dataPath.equals(other$dataPath)) return false;
        final Object this$sourceDatasetId = this.getSourceDatasetId();
        final Object other$sourceDatasetId = other.getSourceDatasetId();
        if (this$sourceDatasetId == null ? other$sourceDatasetId != null : !this$sourceDatasetId.equals(other$sourceDatasetId))
            return false;
        final Object this$fieldMap = this.getFieldMap();
        final Object other$fieldMap = other.getFieldMap();
        if (this$fieldMap == null ? other$fieldMap != null : !this$fieldMap.equals(other$fieldMap)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof DataInputParams;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $overwrite = this.getOverwrite();
        result = result * PRIME + ($overwrite == null ? 43 : $overwrite.hashCode());
        final Object $autoCreateIndex = this.getAutoCreateIndex();
        result = result * PRIME + ($autoCreateIndex == null ? 43 : $autoCreateIndex.hashCode());
        final Object $datasetId = this.getDatasetId();
        result = result * PRIME + ($datasetId == null ? 43 : $datasetId.hashCode());
        final Object $dataPath = this.getDataPath();
        result = result * PRIME + ($dataPath == null ? 43 : $dataPath.hashCode());
        final Object $sourceDatasetId = this.getSourceDatasetId();
        result = result * PRIME + ($sourceDatasetId == null ? 43 : $sourceDatasetId.hashCode());
        final Object $fieldMap = this.getFieldMap();
        result = result * PRIME + ($fieldMap == null ? 43 : $fieldMap.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "DataInputParams(datasetId=" + this.getDatasetId() + ", dataPath=" + this.getDataPath() + ", sourceDatasetId=" + this.getSourceDatasetId() + ", fieldMap=" + this.getFieldMap() + ", overwrite=" + this.getOverwrite() + ", autoCreateIndex=" + this.getAutoCreateIndex() + ")";
    }
}
