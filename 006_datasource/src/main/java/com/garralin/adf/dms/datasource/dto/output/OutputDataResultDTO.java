/*
 * Result of exporting one data item: ExcuteStatus, source and target names, output path, the
 * total, success and error counts, and a message.
 */
package com.garralin.adf.dms.datasource.dto.output;

import com.garralin.adf.dms.datasource.dto.input.ExcuteStatus;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
@ApiModel("导出结果")
public class OutputDataResultDTO {
    @ApiModelProperty("状态")
    private ExcuteStatus status;

    @ApiModelProperty("源数据名称")
    private String srcName;

    @ApiModelProperty("目标名称")
    private String targetName;

    @ApiModelProperty("输出路径")
    private String outputPath;

    /**
     * The counts are Long objects, so they stay null until set.
     */
    @ApiModelProperty("总数")
    private Long totalCount;

    @ApiModelProperty("成功数")
    private Long successCount;

    @ApiModelProperty("失败数")
    private Long errorCount;

    @ApiModelProperty("消息")
    private String message;
}
