/*
 * Declares one operation that publishes a dataset as an analysis service and returns the stored
 * service record.
 */
package com.garralin.adf.dms.datasource.service;

import com.garralin.adf.dms.datasource.dto.funcservice.DatasetFuncServiceDTO;
import com.garralin.adf.dms.datasource.dto.funcservice.FuncServiceCreateDTO;

public interface AnalyseServerEngineService {
    DatasetFuncServiceDTO createAnalyseService(FuncServiceCreateDTO serviceCreateDTO);
}
