package com.garralin.adf.dms.charts.service;

import com.garralin.adf.dms.charts.dto.StatDataResult;
import com.garralin.adf.dms.charts.dto.StatIndicatorClassEditDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorSimpleDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;

import java.util.List;

public interface StatIndicatorService {

    void initSchedules();

    List<StatIndicatorSimpleDTO> tree(Boolean withIndicator, String keyword);

    List<StatIndicatorDTO> listIndicator(String pid, String keyword);

    List<StatIndicatorDTO> listIndicatorByIds(List<String> indicatorIds);

    StatIndicatorDTO getIndicatorDetail(String id);
    /**
     * withFields is a primitive flag here; the one-argument overload leaves that choice to the
     * implementation.
     */
    StatIndicatorDTO getIndicatorDetail(String id, boolean withFields);

    String addIndicatorClass(StatIndicatorClassEditDTO indicatorClassEdit);

    void updateIndicatorClass(StatIndicatorClassEditDTO indicatorClassEdit);

    void deleteStatIndicator(String id);

    String addStatIndicator(StatIndicatorDTO indicator);

    void updateStatIndicator(StatIndicatorDTO indicator);

    /**
     * enable is a boxed Boolean, so the signature admits null.
     */
    void enableStatConfigIndicator(String id, Boolean enable);

    void moveIndicatorOrder(String sourceId, String fatherId, Integer order);

    StatDataResult queryStatResult(String id);

    StatDataResult queryStatResultByDataset(String datasetId, String filter);

    /**
     * Both parameters are Strings, so swapping dsKey and dataSql still compiles; keep the order
     * used by getFieldsBySql.
     */
    StatDataResult queryStatResultBySql(String dsKey, String dataSql);

    List<FieldDTO> getFieldsBySql(String dsKey, String dataSql);

    void excuteStatSchedule(String indicatorId);
}
