package com.garralin.adf.dms.config.filemodel;

import lombok.Data;

/***
 * 抽取过程中的错误日志
 */
@Data
public class ScanErrorMessage {
    /**
     * 扫描的文件或文件夹路径
     */
    private String scanPath;

    /**
     * 错误原因
     */
    private String errorInfo;

    /**
     * 扫描的数据模板节点信息
     */
    private DatumModelDataObject dataObj;
}
