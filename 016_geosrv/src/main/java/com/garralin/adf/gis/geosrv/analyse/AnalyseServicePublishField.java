/*
 * One field entry sent in the save request's fields array.
 */
package com.garralin.adf.gis.geosrv.analyse;

import lombok.Data;

@Data
public class AnalyseServicePublishField {
    private String name;
    private String alias;
    private Integer order;
    private String type;
}
