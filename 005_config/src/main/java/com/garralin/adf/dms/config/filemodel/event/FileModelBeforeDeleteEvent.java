package com.garralin.adf.dms.config.filemodel.event;

import org.springframework.context.ApplicationEvent;

public class FileModelBeforeDeleteEvent extends ApplicationEvent {

    /**
     * 模型Id
     */
    private final Long modelId;

    public Long getModelId() {
        return modelId;
    }
    /**
     * Create a new ApplicationEvent.
     *
     * @param source the object on which the event initially occurred or with
     *               which the event is  associated (never {@code null})
     */
    public FileModelBeforeDeleteEvent(Object source, Long modelId) {
        super(source);
        this.modelId = modelId;
    }
}
