/*
 * Response payload for a data node of the catalog tree: it extends ResCatalogNodeDTO with the
 * bound dataset's id and type codes, display flags, and nested metadata, render, dataset and field
 * details. Lombok @Data generates accessors and toString, and callSuper = true makes equals and
 * hashCode also compare the inherited fields.
 */
package com.garralin.adf.dms.catalog.dto.res;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeExtendConfig;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeOtherConfig;
import com.garralin.adf.dms.config.dto.meta.MetaDataDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 节点内容-数据节点
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ResCatalogDataNodeDTO extends ResCatalogNodeDTO {

    @ApiModelProperty("数据集唯一标识")
    private String datasetId;

    /**
     * Plain integer code; the notes only point to the enum that defines its values, and nothing
     * here checks the value against it.
     */
    @ApiModelProperty(value = "数据集类型", notes = "com.garralin.adf.dms.datasource.constant.DatasetTypeEnum")
    private Integer datasetType;

    /**
     * NON_NULL here and on the five type codes that follow drops the property from serialized JSON
     * when it is null, unlike datasetType above.
     */
    @ApiModelProperty(value = "服务类型", notes = "com.garralin.adf.gis.geosrv.ServiceType")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer serviceType;

    @ApiModelProperty(value = "服务格式", notes = "com.garralin.adf.dms.datasource.constant.ServiceFormatEnum")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer serviceFormat;

    @ApiModelProperty(value = "瓦片类型", notes = "com.garralin.adf.gis.tile.TileType")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer tileType;

    @ApiModelProperty(value = "文件数据集类型", notes = "com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer datumType;

    @ApiModelProperty(value = "模型数据集类型", notes = "com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer modelType;

    @ApiModelProperty(value = "要素类型", notes = "com.garralin.adf.gis.geodb.FeatureType")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer featureType;

    /**
     * These flags use Boolean, so each can be null as well as true or false; unboxing a null one
     * throws NullPointerException.
     */
    @ApiModelProperty("启动时加载")
    private Boolean autoload;

    @ApiModelProperty("可选择")
    private Boolean canChoose;

    @ApiModelProperty("可查询")
    private Boolean canQuery;

    @ApiModelProperty("数据时相")
    private String nodePhase;

    @ApiModelProperty("是否有渲染索引")
    private Boolean hasRender;

    /**
     * Lombok setters assign the given object directly, so this DTO shares the nested instance with
     * whoever set it.
     */
    @ApiModelProperty("元数据")
    private MetaDataDTO metaData;

    @ApiModelProperty("节点的渲染信息")
    private DatasetRenderDTO render;

    @ApiModelProperty("数据集详情")
    private DatasetDTO dataset;

    /**
     * No rule in this class links this flag to datasetInvalidMessage; the two are set
     * independently.
     */
    @ApiModelProperty("数据集是否有效")
    private Boolean datasetValid;

    @ApiModelProperty("数据集无效的信息")
    private String datasetInvalidMessage;

    @ApiModelProperty("字段信息")
    private List<CatalogDataNodeFieldsDTO> fields;

    @ApiModelProperty("扩展属性配置")
    private ResDatasetNodeExtendConfig extendConfig;

    @ApiModelProperty("其他应用配置")
    private ResDatasetNodeOtherConfig otherConfig;
}
