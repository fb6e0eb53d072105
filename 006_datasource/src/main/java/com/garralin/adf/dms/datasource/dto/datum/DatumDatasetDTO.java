package com.garralin.adf.dms.datasource.dto.datum;

import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * 文件型数据集定义
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("文件数据集")
public class DatumDatasetDTO extends DatasetDTO {
    /**
     * 描述
     */
    @ApiModelProperty("描述")
    private String desc;
    /**
     * oid字段名称
     */
    @ApiModelProperty("oid字段")
    private String oidField;
    /**
     * 标识字段
     */
    @ApiModelProperty("标识字段")
    private List<String> identifyFields;
    /**
     * 名称字段
     */
    @ApiModelProperty("名称字段")
    private String datumNameField;
    /**
     * 字段列表
     */
    @ApiModelProperty("字段")
    private List<DatumFieldDTO> fields;

    /**
     * 文件结构模型列表
     */
    @ApiModelProperty("文件结构模型组")
    private List<FileModelDTO> fileModels;

    /**
     * 文件数据集类型
     */
    @ApiModelProperty(value = "文件数据集类型", notes = "com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum")
    private Integer datumType;

    /**
     * 存储数据库中数据集ID（使用此ID创建渲染索引）
     */
    @ApiModelProperty("存储数据库中数据集ID（使用此ID创建渲染索引）")
    private String geoDatasetId;
}
