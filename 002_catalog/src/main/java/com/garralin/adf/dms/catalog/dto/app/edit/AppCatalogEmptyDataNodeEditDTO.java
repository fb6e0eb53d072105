/*
 * Edit request for an empty application data node. It has every folder edit field, including
 * picture upload and removal, plus the node's phase.
 */
package com.garralin.adf.dms.catalog.dto.app.edit;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("编辑应用目录空数据节点")
public class AppCatalogEmptyDataNodeEditDTO extends AppCatalogFolderEditDTO {
    @ApiModelProperty("节点时相")
    private String nodePhase;
}
