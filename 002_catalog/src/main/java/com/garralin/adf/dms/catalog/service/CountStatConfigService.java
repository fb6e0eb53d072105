package com.garralin.adf.dms.catalog.service;

import com.garralin.adf.dms.catalog.dto.stat.CountStatClassDTO;
import com.garralin.adf.dms.catalog.dto.stat.CountStatIndicatorDTO;
import com.garralin.adf.dms.catalog.dto.stat.edit.CountStatClassEditDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;

import java.util.List;

/**
 * 统计成果配置服务
 */
public interface CountStatConfigService {

    /**
     * Class tree with the statistic results of each class; a keyword keeps matching entries and
     * their classes.
     */
    List<CountStatClassDTO> list(String keyword);

    CountStatIndicatorDTO getDetail(Long id);

    Long addStatClass(CountStatClassEditDTO addDTO);

    void updateStatClass(CountStatClassEditDTO editDTO);

    /**
     * Deletes a class with everything below it, or one statistic result.
     */
    void deleteStatConfig(Long id);

    Long addStatIndicator(CountStatIndicatorDTO addDTO);

    void updateStatIndicator(CountStatIndicatorDTO editDTO);

    /**
     * order is the position of the sibling the entry goes after under fatherId; 0 puts it first.
     */
    void moveConfigOrder(Long id, Long fatherId, Integer order);

    /**
     * Rows of the result's dataset, filtered by the given time and district values where set.
     */
    DataQueryResult queryStatResult(Long id, String time, String districtName, String districtCode);
}
