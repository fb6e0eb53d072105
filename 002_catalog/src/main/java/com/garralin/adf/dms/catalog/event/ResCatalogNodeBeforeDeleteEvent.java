/*
 * A Spring ApplicationEvent that holds its source object and the ids of catalog nodes, exposed
 * through getNodeId.
 */
package com.garralin.adf.dms.catalog.event;

import java.util.List;

import org.springframework.context.ApplicationEvent;

/**
 * 服务目录节点删除前事件
 */
public class ResCatalogNodeBeforeDeleteEvent extends ApplicationEvent {

    /**
     * 节点ID
     */
    private final List<String> nodeIds;

    public ResCatalogNodeBeforeDeleteEvent(Object source,List<String> nodeIds) {
        super(source);
        // Stores the caller's list reference without copying it or checking for null.
        this.nodeIds = nodeIds;
    }

    public List<String> getNodeId(){
        return nodeIds;
    }
}
