package com.garralin.adf.dms.catalog.dto.right;

import lombok.Data;

/**
 * @Description 视图权限实体类
 */

@Data
public class CatalogRightDTO {

    /** 是否是目录节点ID */
    private Integer isNode;

    /** 角色编码 */
    private String roleId;

    /** 业务目录ID */
    private String catalogIds;
}
