/*
 * Reports the outcome of one data import: its execution status, an error message, the name of the
 * source data, the total, success and error counts, and the dataset the data went into. Import
 * code fills it through the setters and callers read it back, and the class holds no logic beyond
 * equality, hashing and text output. equals and hashCode check the counts first, then status,
 * message, source name and target dataset, so results differing in any of these are unequal.
 */
package com.garralin.adf.dms.datasource.dto.input;

import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;

import io.swagger.annotations.ApiModelProperty;

/**
 * 数据导入结果DTO
 **/
public class InputDataResultDTO {
    /**
     * Null until set; otherwise one of the four ExcuteStatus constants.
     */
    @ApiModelProperty(value = "执行状态")
    private ExcuteStatus status;
    /**
     * Labelled as the error message, but nothing here ties it to a Failed status or clears it on
     * success.
     */
    @ApiModelProperty(value = "错误信息")
    private String message;

    @ApiModelProperty(value = "源数据名称")
    private String srcName;
    /**
     * The three counts are separate Longs that may each be null. Nothing here keeps totalCount
     * equal to successCount plus errorCount, so a reader must not rely on that sum.
     */
    @ApiModelProperty(value = "总数量")
    private Long totalCount;
    @ApiModelProperty(value = "成功数量")
    private Long successCount;
    @ApiModelProperty(value = "失败数量")
    private Long errorCount;
    /**
     * Compared, hashed and printed through DatasetDTO's own equals, hashCode and toString.
     */
    @ApiModelProperty(value = "目标数据集")
    private DatasetDTO targetDataset;

    public ExcuteStatus getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }

    public String getSrcName() {
        return this.srcName;
    }

    public Long getTotalCount() {
        return this.totalCount;
    }

    public Long getSuccessCount() {
        return this.successCount;
    }

    public Long getErrorCount() {
        return this.errorCount;
    }

    public DatasetDTO getTargetDataset() {
        return this.targetDataset;
    }

    public void setStatus(final ExcuteStatus status) {
        this.status = status;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setSrcName(final String srcName) {
        this.srcName = srcName;
    }

    public void setTotalCount(final Long totalCount) {
        this.totalCount = totalCount;
    }

    public void setSuccessCount(final Long successCount) {
        this.successCount = successCount;
    }

    public void setErrorCount(final Long errorCount) {
        this.errorCount = errorCount;
    }

    public void setTargetDataset(final DatasetDTO targetDataset) {
        this.targetDataset = targetDataset;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof InputDataResultDTO)) return false;
        final InputDataResultDTO other = (InputDataResultDTO) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$totalCount = this.getTotalCount();
        final Object other$totalCount = other.getTotalCount();
        if (this$totalCount == null ? other$totalCount != null : !this$totalCount.equals(other$totalCount))
            return false;
        final Object this$successCount = this.getSuccessCount();
        final Object other$successCount = other.getSuccessCount();
        if (this$successCount == null ? other$successCount != null : !this$successCount.equals(other$successCount))
            return false;
        final Object this$errorCount = this.getErrorCount();
        final Object other$errorCount = other.getErrorCount();
        if (this$errorCount == null ? other$errorCount != null : !this$errorCount.equals(other$errorCount))
            return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        final Object this$message = this.getMessage();
        final Object other$message = other.getMessage();
        if (this$message == null ? other$message != null : !this$message.equals(other$message)) return false;
        final Object this$srcName = this.getSrcName();
        final Object other$srcName = other.getSrcName();
        if (this$srcName == null ? other$srcName != null : !this$srcName.equals(other$srcName)) return false;
        final Object this$targetDataset = this.getTargetDataset();
        final Object other$targetDataset = other.getTargetDataset();
        if (this$targetDataset == null ? other$targetDataset != null : !this$targetDataset.equals(other$targetDataset))
            return false;
        return true;
    }

    /**
     * A subclass that adds state can override this so that its instances never equal plain
     * instances of this class.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof InputDataResultDTO;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $totalCount = this.getTotalCount();
        result = result * PRIME + ($totalCount == null ? 43 : $totalCount.hashCode());
        final Object $successCount = this.getSuccessCount();
        result = result * PRIME + ($successCount == null ? 43 : $successCount.hashCode());
        final Object $errorCount = this.getErrorCount();
        result = result * PRIME + ($errorCount == null ? 43 : $errorCount.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        final Object $srcName = this.getSrcName();
        result = result * PRIME + ($srcName == null ? 43 : $srcName.hashCode());
        final Object $targetDataset = this.getTargetDataset();
        result = result * PRIME + ($targetDataset == null ? 43 : $targetDataset.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "InputDataResultDTO(status=" + this.getStatus() + ", message=" + this.getMessage() + ", srcName=" + this.getSrcName() + ", totalCount=" + this.getTotalCount() + ", successCount=" + this.getSuccessCount() + ", errorCount=" + this.getErrorCount() + ", targetDataset=" + this.getTargetDataset() + ")";
    }
}
