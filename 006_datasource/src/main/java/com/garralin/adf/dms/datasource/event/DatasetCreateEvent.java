/*
 * Spring event carrying the ID of a newly added dataset, fixed at construction and read through
 * getDatasetId.
 */
package com.garralin.adf.dms.datasource.event;

import org.springframework.context.ApplicationEvent;

/**
 * <p> 文件名称: DatasetCreateEvent.java</p>
 * <p> 文件描述: 数据集添加后事件</p>
 */
public class DatasetCreateEvent extends ApplicationEvent {

    private final String datasetId;

    /**
     * A null source fails in EventObject.
     */
    public DatasetCreateEvent(Object source, String datasetId) {
        super(source);
        this.datasetId = datasetId;
    }

    public String getDatasetId() {
        return datasetId;
    }

}
