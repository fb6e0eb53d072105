/*
 * Edit request for model datasets, reusing the dataset edit fields without adding any.
 */
package com.garralin.adf.dms.datasource.dto.model.create;

import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatasetEditDTO;

import io.swagger.annotations.ApiModel;
import lombok.Data;

@ApiModel("编辑模型数据集")
@Data
public class ModelDatasetEditDTO extends DatumDatasetEditDTO  {
}
