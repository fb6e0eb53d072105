/*
 * Carries one data node of an application catalog as a Lombok bean, adding to the inherited node
 * fields the dataset the node refers to, its type codes, display switches, location, render and
 * metadata details. Because of @EqualsAndHashCode(callSuper = true), equality and hashing also
 * compare the fields inherited from AppCatalogNodeDTO, so two nodes with identical fields here but
 * different inherited fields are unequal.
 */
package com.garralin.adf.dms.catalog.dto.app;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.catalog.dto.StartLocationDTO;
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
 * 应用目录类型, 数据节点信息
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class AppCatalogDataNodeDTO extends AppCatalogNodeDTO {

    @ApiModelProperty("资源目录节点唯一标识")
    private String resNodeId;

    @ApiModelProperty("资源目录节点")
    private List<String> resNode;

    @ApiModelProperty("数据集唯一标识")
    private String datasetId;

    /**
     * The number is a code from the enum class named in notes; unlike the codes below it has no
     * NON_NULL rule, so this class does not drop it from JSON when null.
     */
    @ApiModelProperty(value = "数据集类型", notes = "com.garralin.adf.dms.datasource.constant.DatasetTypeEnum")
    private Integer datasetType;

    /**
     * This and the following type codes are left out of the Jackson output when null, so a client
     * sees a missing key rather than a null value.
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
     * Switches like this are boxed Booleans that start as null, so unboxing one into a boolean
     * without a null check throws NullPointerException.
     */
    @ApiModelProperty("启动时加载")
    private Boolean autoload;

    @ApiModelProperty("可选择")
    private Boolean canChoose;

    @ApiModelProperty("可查询")
    private Boolean canQuery;

    @ApiModelProperty("图层显示顺序")
    private Integer layerOrder;

    @ApiModelProperty("数据时相")
    private String nodePhase;

    @ApiModelProperty("是否有渲染索引")
    private Boolean hasRender;

    @ApiModelProperty("元数据")
    private MetaDataDTO metaData;

    @ApiModelProperty("展示名称")
    private String displayName;

    @ApiModelProperty("是否启用初始位置")
    private Boolean useStartLocation;

    @ApiModelProperty("目录节点的起始位置")
    private StartLocationDTO startLocation;

    /**
     * Expected to be read alongside hasRender, which is a separate field and is not derived from
     * this object.
     */
    @ApiModelProperty("节点的渲染索引")
    private DatasetRenderDTO render;

    @ApiModelProperty("数据集详情")
    private DatasetDTO dataset;

    @ApiModelProperty("数据集是否有效")
    private Boolean datasetValid;

    @ApiModelProperty("是否收藏")
    private Boolean favorite;

    @ApiModelProperty("数据集无效的信息")
    private String datasetInvalidMessage;

    @ApiModelProperty("字段信息")
    private List<CatalogDataNodeFieldsDTO> fields;

    @ApiModelProperty("是否配置了图表场景")
    private Boolean hasChartScene;

    @ApiModelProperty("是否自动加载图表")
    private Boolean autoloadChart;

    /**
     * Omitted from JSON when null, whereas otherConfig below has no such rule.
     */
    @ApiModelProperty("扩展属性配置")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private ResDatasetNodeExtendConfig extendConfig;

    @ApiModelProperty("其他应用配置")
    private ResDatasetNodeOtherConfig otherConfig;
}
