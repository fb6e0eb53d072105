package com.garralin.adf.dms.catalog.dto.res.inventory;

import com.garralin.adf.dms.catalog.dto.res.export.ResCatalogMetaListExportDTO;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * The saved columns of the resource list.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("资源清单配置")
public class ResDataInventoryConfigDTO extends ResCatalogMetaListExportDTO {
}
