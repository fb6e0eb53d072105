/*
 * Serializable record linking keywords to a related id of a given type.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

@Data
public class CmMetaData implements Serializable {

    private Long   id;

    private Integer relatedIdType;

    private String  relatedId;

    private String  keywords;
}
