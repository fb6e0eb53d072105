/*
 * Spring application event that carries only the id of a changed resource catalog node; listeners
 * must look up anything else they need.
 */
package com.garralin.adf.dms.catalog.event;

import org.springframework.context.ApplicationEvent;

/**
 * 服务目录节点更新后事件
 */
public class ResCatalogNodeUpdateEvent extends ApplicationEvent {

    /**
     * 节点ID
     */
    private final String nodeId;

    public ResCatalogNodeUpdateEvent(Object source, String nodeId) {
        super(source);

        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return this.nodeId;
    }
}
