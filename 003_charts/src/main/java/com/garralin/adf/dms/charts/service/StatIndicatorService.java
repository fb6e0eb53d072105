package com.garralin.adf.dms.charts.service;

import com.garralin.adf.dms.charts.dto.StatDataResult;
import com.garralin.adf.dms.charts.dto.StatIndicatorClassEditDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.charts.dto.StatIndicatorSimpleDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;

import java.util.List;

public interface StatIndicatorService {

    void initSchedules();

    List<StatIndicatorSimpleDTO> tree(Boolean onlyEnabled, String id);

    List<StatIndicatorDTO> listIndicator(String id, String name);

    List<StatIndicatorDTO> listIndicatorByIds(List<String> indicatorIds);

    StatIndicatorDTO getIndicatorDetail(String id);
    /**
     * getClass is a primitive flag here; the one-argument overload leaves that choice to the
     * implementation.
     */
    StatIndicatorDTO getIndicatorDetail(String id, boolean getClass);

    String addIndicatorClass(StatIndicatorClassEditDTO indicatorClassEdit);

    void updateIndicatorClass(StatIndicatorClassEditDTO indicatorClassEdit);

    void deleteStatIndicator(String id);

    String addStatIndicator(StatIndicatorDTO indicator);

    void updateStatIndicator(StatIndicatorDTO indicator);

    /**
     * isClass is a boxed Boolean, so the signature admits null.
     */
    void enableStatConfigIndicator(String sourceId, Boolean isClass);

    void moveIndicatorOrder(String sourceId, String preId, Integer order);

    StatDataResult queryStatResult(String id);

    StatDataResult queryStatResultByDataset(String datasetId, String sql);

    /**
     * Both parameters are Strings, so swapping sql and dataSourceId still compiles; keep the order
     * used by getFieldsBySql.
     */
    StatDataResult queryStatResultBySql(String sql, String dataSourceId);

    List<FieldDTO> getFieldsBySql(String sql, String dataSourceId);

    void excuteStatSchedule(String indicatorId);
}
