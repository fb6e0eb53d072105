/*
 * Request to export the resource list. It has the column settings of ResCatalogMetaListExportDTO,
 * including their default names and units.
 */
package com.garralin.adf.dms.catalog.dto.res.inventory;

import com.garralin.adf.dms.catalog.dto.res.export.ResCatalogMetaListExportDTO;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("资源清单导出")
public class ResDataInventoryExportDTO extends ResCatalogMetaListExportDTO {
}
