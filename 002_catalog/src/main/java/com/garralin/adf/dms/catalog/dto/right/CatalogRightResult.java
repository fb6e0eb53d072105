package com.garralin.adf.dms.catalog.dto.right;

import lombok.Data;

import java.util.Set;

/**
 * @Description 视图权限实体类
 */
@Data
public class CatalogRightResult {

    /** 业务目录ID */
    private Set<String> catalogIds;

    /** 目录节点ID */
    private Set<String> nodeIds;
}
