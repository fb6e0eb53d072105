/*
 * Holds the counts of one copy run with a success flag and error text; new instances start false,
 * null and zero.
 */
package com.garralin.adf.dms.common.dto;

import lombok.Data;

/**
 * 数据复制（入库、导出）的结果
 */
@Data
public class TransferResult {

    private boolean success;

    private String errorMessage;

    private long totalCount;

    private long successCount;

    private long failCount;
}
