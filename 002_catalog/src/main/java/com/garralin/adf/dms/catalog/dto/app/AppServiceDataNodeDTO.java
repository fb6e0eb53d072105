package com.garralin.adf.dms.catalog.dto.app;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 应用目录类型, 服务数据节点信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AppServiceDataNodeDTO extends AppCatalogDataNodeDTO {
}
