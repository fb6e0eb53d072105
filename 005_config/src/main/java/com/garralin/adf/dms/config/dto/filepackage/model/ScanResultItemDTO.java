/*
 * Holds one scan result entry for a data package; Lombok @Data generates its getters, setters,
 * equals, hashCode and toString.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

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

    /**
     * The detailed result, held as a ScanResultNodeDTO tree.
     */
    @ApiModelProperty("扫描结果")
    private ScanResultNodeDTO resultTree;
}
