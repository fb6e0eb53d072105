/*
 * A Spring ApplicationEvent that carries its source object and a list of catalog node ids, which
 * listeners read through getNodeId.
 */
package com.garralin.adf.dms.catalog.event;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * 服务目录节点删除后事件
 */
public class ResCatalogNodeAfterDeleteEvent extends ApplicationEvent {

    /**
     * 节点ID
     */
    private final List<String> nodeIds;

    public ResCatalogNodeAfterDeleteEvent(Object source, List<String> nodeIds) {
        super(source);

        this.nodeIds = nodeIds;
    }

    /**
     * Returns the constructor's list itself, not a copy.
     */
    public List<String> getNodeId(){
        return this.nodeIds;
    }
}
