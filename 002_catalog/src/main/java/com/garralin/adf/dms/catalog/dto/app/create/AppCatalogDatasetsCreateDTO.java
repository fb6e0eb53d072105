/*
 * Request adding a batch of dataset nodes beneath one parent node.
 */
package com.garralin.adf.dms.catalog.dto.app.create;

import com.garralin.adf.dms.catalog.dto.app.edit.AppDatasetNodeSummaryDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("添加数据集节点")
public class AppCatalogDatasetsCreateDTO {

    @ApiModelProperty(value = "父节点唯一标识", required = true)
    private String fatherId;

    /**
     * Required only in the API docs; nothing here rejects null or empty.
     */
    @ApiModelProperty(value = "添加的数据集节点数组", required = true)
    private List<AppDatasetNodeSummaryDTO> children;
}
