package com.garralin.adf.dms.catalog.entity;

import lombok.Data;

/**
 * A map display scheme (bookmark); the picture is the bytes of a base64 data URL.
 */
@Data
public class MapViewScheme {
    private Long id;
    private String name;
    private String groupName;
    private Short catalogModel;
    private String appCatalogId;
    private String cardId;
    private String layerInfo;
    private String location;
    private String chartUrl;
    private byte[] picture;
    private String userId;
    private Integer isPublic;
    private String desc;
    private String extType;
    private String hotkey;
    private Integer order;
}
