/*
 * Describes a batch change to a dataset's fields as three lists: fields to update, fields to add
 * and names of fields to delete. Updates and additions carry full FieldDTO definitions, while a
 * deletion needs only the field name.
 */
package com.garralin.adf.dms.datasource.dto.create;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ApiModel("数据集字段修改对象")
@EqualsAndHashCode
@ToString
public class FieldsEditDTO {

    @Getter
    @Setter
    @ApiModelProperty(value = "修改字段集合")
    private List<FieldDTO> updateFields;

    @Getter
    @Setter
    @ApiModelProperty(value = "新增字段集合")
    private List<FieldDTO> addFields;

    @Getter
    @Setter
    @ApiModelProperty(value = "删除字段名称集合")
    private List<String> deleteFields;
}
