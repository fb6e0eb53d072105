/*
 * Folder scan result: a count of data entries, a count of invalid ones, and the details of each
 * item.
 */
package com.garralin.adf.dms.config.dto.filepackage.model;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("文件夹扫描结果")
public class ScanResultDTO {
    private Long dataCount;
    private Long invalidCount;
    private List<ScanResultItemDTO> scanResultItems;
}
