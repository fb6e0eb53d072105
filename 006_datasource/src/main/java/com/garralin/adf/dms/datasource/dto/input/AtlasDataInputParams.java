/*
 * Bundles the inputs for importing an atlas dataset: a data source key, a dataset name, the path
 * of the data file and an overwrite flag. It is a mutable holder with no validation, read through
 * its getters by whatever runs the import. equals, hashCode and toString are all based on the same
 * four values.
 */
package com.garralin.adf.dms.datasource.dto.input;

import io.swagger.annotations.ApiModelProperty;

/**
 * 图集数据导入参数
 **/
public class AtlasDataInputParams {

    @ApiModelProperty(value = "数据源标识")
    private String dsKey;
    @ApiModelProperty(value = "数据名称")
    private String datasetName;
    @ApiModelProperty(value = "数据文件路径")
    private String dataPath;
    /**
     * A Boolean rather than a boolean, so besides true and false it is null until set; this class
     * gives null no default.
     */
    @ApiModelProperty(value = "是否覆盖已有数据")
    private Boolean overwrite;

    public String getDsKey() {
        return this.dsKey;
    }

    public String getDatasetName() {
        return this.datasetName;
    }

    public String getDataPath() {
        return this.dataPath;
    }

    public Boolean getOverwrite() {
        return this.overwrite;
    }

    public void setDsKey(final String dsKey) {
        this.dsKey = dsKey;
    }

    public void setDatasetName(final String datasetName) {
        this.datasetName = datasetName;
    }

    public void setDataPath(final String dataPath) {
        this.dataPath = dataPath;
    }

    public void setOverwrite(final Boolean overwrite) {
        this.overwrite = overwrite;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof AtlasDataInputParams)) return false;
        final AtlasDataInputParams other = (AtlasDataInputParams) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$overwrite = this.getOverwrite();
        final Object other$overwrite = other.getOverwrite();
        if (this$overwrite == null ? other$overwrite != null : !this$overwrite.equals(other$overwrite)) return false;
        final Object this$dsKey = this.getDsKey();
        final Object other$dsKey = other.getDsKey();
        if (this$dsKey == null ? other$dsKey != null : !this$dsKey.equals(other$dsKey)) return false;
        final Object this$datasetName = this.getDatasetName();
        final Object other$datasetName = other.getDatasetName();
        if (this$datasetName == null ? other$datasetName != null : !this$datasetName.equals(other$datasetName))
            return false;
        final Object this$dataPath = this.getDataPath();
        final Object other$dataPath = other.getDataPath();
        if (this$dataPath == null ? other$dataPath != null : !this$dataPath.equals(other$dataPath)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof AtlasDataInputParams;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $overwrite = this.getOverwrite();
        result = result * PRIME + ($overwrite == null ? 43 : $overwrite.hashCode());
        final Object $dsKey = this.getDsKey();
        result = result * PRIME + ($dsKey == null ? 43 : $dsKey.hashCode());
        final Object $datasetName = this.getDatasetName();
        result = result * PRIME + ($datasetName == null ? 43 : $datasetName.hashCode());
        final Object $dataPath = this.getDataPath();
        result = result * PRIME + ($dataPath == null ? 43 : $dataPath.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "AtlasDataInputParams(dsKey=" + this.getDsKey() + ", datasetName=" + this.getDatasetName() + ", dataPath=" + this.getDataPath() + ", overwrite=" + this.getOverwrite() + ")";
    }
}
