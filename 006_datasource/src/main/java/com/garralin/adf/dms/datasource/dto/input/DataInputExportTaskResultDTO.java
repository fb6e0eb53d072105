/*
 * State of an import or export task: ids, names, target, create time, a status string, progress,
 * the total, success and error counts, and an accumulated message.
 */
package com.garralin.adf.dms.datasource.dto.input;

import java.util.Date;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("导入导出任务结果")
public class DataInputExportTaskResultDTO {
    @ApiModelProperty("任务id")
    private String taskId;

    @ApiModelProperty("任务名称")
    private String taskName;

    @ApiModelProperty("任务类型")
    private String taskType;

    @ApiModelProperty("数据源标识")
    private String dbKey;

    @ApiModelProperty("数据集id")
    private String datasetId;

    @ApiModelProperty("目标名称")
    private String targetName;

    @ApiModelProperty("创建时间")
    private Date createTime;

    /**
     * Status here is a string, not the ExcuteStatus enum that InputResultDTO uses.
     */
    @ApiModelProperty("状态 com.garralin.adf.dms.datasource.dto.input.ExcuteStatus")
    private String status;

    @ApiModelProperty("进度")
    private Long process;

    @ApiModelProperty("总数")
    private Long totalCount;

    @ApiModelProperty("成功数")
    private Long successCount;

    @ApiModelProperty("失败数")
    private Long errorCount;

    @ApiModelProperty("消息")
    private String message;

    /** Adds a line to the message. */
    public void appendMsg(String msg) {
        // A null or empty message is replaced by msg outright; otherwise msg follows a newline.
        // For example, appending "a" and then "b" leaves "a" and "b" on two lines.
        this.message = this.message == null || this.message.isEmpty() ? msg : this.message + "\n" + msg;
    }
}
