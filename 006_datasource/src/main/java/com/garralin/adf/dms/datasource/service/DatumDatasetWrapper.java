/*
 * Contract that maps a dataset DTO to a DTO of the same type, with one method for the simple form
 * and one for the detailed form.
 */
package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;

/**
 * <p> 文件名称: DatumDatasetWrapper.java</p>
 * <p> 文件描述: 专题图数据集包装器</p>
 */
public interface DatumDatasetWrapper {

    SimpleDatasetDTO wrapDatumDataset(SimpleDatasetDTO datasetDTO);

    DatumDatasetDTO wrapDatumDatasetDetail(DatumDatasetDTO datasetDTO);
}
