/*
 * Groups a batch edit of a metadata template's fields into fields to update, fields to add, and
 * ids of fields to delete.
 */
package com.garralin.adf.dms.config.dto.meta.edit;

import com.garralin.adf.dms.config.dto.meta.MetaTemplateFieldDTO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

@Data
@ApiModel("元数据模板字段修改对象")
public class MetaTemplateFieldsEditDTO {

    @ApiModelProperty("修改字段集合")
    private List<MetaTemplateFieldDTO> updateFields;
    @ApiModelProperty("新增字段集合")
    private List<MetaTemplateFieldDTO> addFields;
    /**
     * Deletions carry only Long ids rather than whole field objects.
     */
    @ApiModelProperty("删除字段标识集合")
    private List<Long> deleteFields;
}
