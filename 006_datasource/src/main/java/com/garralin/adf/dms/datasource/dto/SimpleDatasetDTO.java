/*
 * Summary view of a dataset for API responses, carrying identity, naming, a numeric type code with
 * its text description, and optional subtype codes. Datasets nest through subsets, and each node
 * can carry the current user's operation rights.
 */
package com.garralin.adf.dms.datasource.dto;

import com.garralin.adf.dms.datasource.dto.right.OperationRightDTO;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel(value = "数据集基本信息")
public class SimpleDatasetDTO {

    @ApiModelProperty(value = "标识")
    private String id;

    @ApiModelProperty(value = "名称")
    private String name;

    @ApiModelProperty(value = "全名称")
    private String fullName;

    @ApiModelProperty(value = "别名")
    private String aliasName;

    @ApiModelProperty(value = "类型", notes = "com.garralin.adf.dms.datasource.constant.DatasetTypeEnum")
    private Integer type;

    @ApiModelProperty("类型描述")
    private String typeDesc;

    @ApiModelProperty(value = "要素类型", notes = "com.garralin.adf.gis.geodb.FeatureType")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer featureType;

    @ApiModelProperty(value = "服务类型", notes = "com.garralin.adf.gis.geosrv.ServiceType")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer serviceType;

    @ApiModelProperty(value = "瓦片类型", notes = "com.garralin.adf.gis.tile.TileType")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer tileType;

    @ApiModelProperty(value = "文件数据集类型", notes = "com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer datumType;

    @ApiModelProperty(value = "模型数据集类型", notes = "com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Integer modelType;

    /**
     * Holds the same type, so a dataset tree serializes as nested objects; this field has no
     * NON_NULL rule of its own.
     */
    @ApiModelProperty(value = "子数据集")
    private List<SimpleDatasetDTO> subsets;

    @ApiModelProperty(value = "是否有渲染索引")
    private Boolean hasRender;

    @ApiModelProperty("当前用户的操作权限")
    private OperationRightDTO operationRight;
}
