/*
 * Holds one scanned data package inside a ScanResultDTO list, pairing its status and file paths
 * with a ScanResultNodeDTO tree of detailed results.
 */
package com.garralin.adf.dms.datasource.datum.dto.model;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

@Data
public class ScanResultItemDTO {
    @ApiModelProperty("扫描结果状态")
    private String checkStatus;

    @ApiModelProperty("数据包名称")
    private String dataName;

    @ApiModelProperty("主数据文件路径")
    private String mainFilePath;

    @ApiModelProperty("元数据文件路径")
    private String metaFilePath;

    @ApiModelProperty("扫描结果")
    private ScanResultNodeDTO resultTree;
}
