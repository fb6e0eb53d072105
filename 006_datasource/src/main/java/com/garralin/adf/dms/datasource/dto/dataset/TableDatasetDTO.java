/*
 * Describes a table dataset, adding the name of its oid field and its field list to the shared
 * dataset fields. The equals and hashCode that Lombok generates include the superclass fields.
 */
package com.garralin.adf.dms.datasource.dto.dataset;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/**
 * 表格数据集
 *
 */
@Data
@ToString
@ApiModel("表格数据集")
@EqualsAndHashCode(callSuper = true)
public class TableDatasetDTO extends DatasetDTO {

    @ApiModelProperty(value = "oid字段")
    private String oidField;

    @ApiModelProperty(value = "字段")
    private List<FieldDTO> fields;

}
