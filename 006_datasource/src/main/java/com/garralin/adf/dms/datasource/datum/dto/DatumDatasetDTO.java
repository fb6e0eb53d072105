/*
 * Extends the common dataset description with what a file dataset needs: descriptive text, the
 * fields that identify a record, the field that holds its name, the field list and the
 * file-structure models.
 */
package com.garralin.adf.dms.datasource.datum.dto;

import com.garralin.adf.dms.datasource.datum.dto.model.FileModelDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("文件数据集")
public class DatumDatasetDTO extends DatasetDTO {
  @ApiModelProperty("描述")
  private String desc;
  @ApiModelProperty("标识字段")
  private List<String> identifyFields;
  @ApiModelProperty("名称字段")
  private String datumNameField;
  @ApiModelProperty("字段")
  private List<DatumFieldDTO> fields;
  @ApiModelProperty("文件结构模型组")
  private List<FileModelDTO> fileModels;
  /**
   * The type is a plain Integer code, and the annotation's notes tie its values to
   * DatumDatasetTypeEnum; a null means it is unset.
   */
  @ApiModelProperty(value = "文件数据集类型", notes = "com.garralin.adf.dms.datasource.datum.constant.DatumDatasetTypeEnum")
  private Integer datumType;
  /**
   * The annotation says the render index is built with this ID from the storage database, not with
   * this DTO's own ID.
   */
  @ApiModelProperty("存储数据库中数据集ID（使用此ID创建渲染索引）")
  private String geoDatasetId;
}
