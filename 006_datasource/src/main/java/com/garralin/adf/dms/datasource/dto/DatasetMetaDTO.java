/*
 * Mutable bean holding a dataset's phase, render settings, function services and detail text, with
 * Lombok-generated accessors.
 */
package com.garralin.adf.dms.datasource.dto;

import com.garralin.adf.dms.datasource.dto.funcservice.DatasetFuncServiceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import lombok.Data;

import java.util.List;

@Data
public class DatasetMetaDTO {

    private String dataPhase;
    private DatasetRenderDTO render;
    /**
     * Starts as null, not an empty list, until a setter fills it.
     */
    private List<DatasetFuncServiceDTO> functionServices;
    private String detail;

}
