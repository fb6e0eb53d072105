/*
 * Groups a dataset's field changes into three lists. Updated and added fields are sent as full
 * DatumFieldDTO objects, while deleted fields are given only by name.
 */
package com.garralin.adf.dms.datasource.dto.datum.create;

import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
public class DatumFieldsEditDTO {

    @ApiModelProperty(value = "修改字段集合")
    private List<DatumFieldDTO> updateFields;

    @ApiModelProperty(value = "新增字段集合")
    private List<DatumFieldDTO> addFields;

    @ApiModelProperty(value = "删除字段名称集合")
    private List<String> deleteFields;
}
