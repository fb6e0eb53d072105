/*
 * Keyword index row: one keyword maps to a single string that lists every metadata identifier
 * carrying that keyword.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 元数据关键词索引：每个关键词一行，列出带此关键词的元数据标识（每个标识后跟逗号，如 "12,34,"）
 */
@Data
public class CmMetaKeyword implements Serializable {

    /**
     * 关键词（主键）
     */
    private String key;

    private String metaDataIds;
}
