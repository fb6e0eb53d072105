/*
 * An empty data model documented for Swagger, with no fields to carry.
 */
package com.garralin.adf.dms.datasource.datum.dto;

import io.swagger.annotations.ApiModel;
import lombok.Data;

@Data
@ApiModel(value = "资料模型")
public class FileModelDTO {

}
