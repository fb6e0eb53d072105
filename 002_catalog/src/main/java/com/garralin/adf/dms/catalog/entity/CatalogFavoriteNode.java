package com.garralin.adf.dms.catalog.entity;

import lombok.Data;

/**
 * A user's favourite: a folder (type 0), a catalog node (type 1) or the default catalog (type -1,
 * nodeId "-1"). catalogType is 0 for the resource catalog and 1 for an application catalog.
 */
@Data
public class CatalogFavoriteNode {
    private String userId;
    private String nodeId;
    private String name;
    private Integer type;
    private String catalogId;
    private Integer catalogType;
    private String pid;
    private Integer order;
}
