/*
 * Data template field with exactly FieldDTO's properties. Lombok equality includes the inherited
 * ones.
 */
package com.garralin.adf.dms.config.dto.geotemplate;

import com.garralin.adf.dms.common.dto.FieldDTO;

import io.swagger.annotations.ApiModel;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@ApiModel("数据模板字段")
public class GeoTemplateFieldDTO extends FieldDTO {
}
