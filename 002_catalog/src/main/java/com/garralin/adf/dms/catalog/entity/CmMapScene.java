package com.garralin.adf.dms.catalog.entity;

import lombok.Data;

/**
 * A map (data) scene or scene group (type 0 = group, 1 = scene); top-level entries have pid "-1".
 */
@Data
public class CmMapScene {
    private String id;
    private String pid;
    private String name;
    private Integer type;
    private String desc;
    private String layerInfo;
    private String location;
    private String chartUrl;
    private byte[] picture;
    private String userId;
}
