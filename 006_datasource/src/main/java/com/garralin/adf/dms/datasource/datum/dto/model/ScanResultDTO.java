/*
 * Holds the result of a folder scan for the API: two counts and a list of ScanResultItemDTO
 * entries.
 */
package com.garralin.adf.dms.datasource.datum.dto.model;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.util.List;

@ApiModel("文件夹扫描结果")
@Data
public class ScanResultDTO {
    private Long dataCount;
    private Long invalidCount;
    private List<ScanResultItemDTO> scanResultItems;

}
