/*
 * The first four fields pick the nodes: search root, keyword, dataset types and whether metadata
 * is searched. The last four say what is written to them, with the two overwrite flags deciding
 * what happens to values already present.
 */
package com.garralin.adf.dms.catalog.dto.res.edit;

import com.garralin.adf.dms.config.dto.meta.MetaDataValueDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * Batch metadata edit of the dataset nodes that a resource catalog search finds.
 */
@Data
@ApiModel("批量编辑资源目录数据节点元数据")
public class ResDatasetNodeMetaDataEditDTO {
    @ApiModelProperty("搜索的根节点标识")
    private String rootId;

    @ApiModelProperty("搜索关键字")
    private String searchKeyword;

    @ApiModelProperty("数据集类型，多个用逗号隔开")
    private String datasetTypes;

    /**
     * Defaults to false, so a request that leaves this out never turns on metadata search.
     */
    @ApiModelProperty("是否搜索元数据")
    private Boolean searchMetaData = false;

    @ApiModelProperty("元数据值")
    private List<MetaDataValueDTO> values;

    @ApiModelProperty("标签（关键词）多个用逗号隔开")
    private String keywords;

    @ApiModelProperty("是否覆盖已有元数据值")
    private Boolean overwriteValue;

    @ApiModelProperty("是否覆盖已有关键词")
    private Boolean overwriteKeywords;
}
