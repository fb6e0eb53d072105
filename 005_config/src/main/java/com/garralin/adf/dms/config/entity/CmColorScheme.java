/*
 * Color scheme row whose items reference its id through CmColorItem.colorId.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 颜色方案
 */
@Data
public class CmColorScheme implements Serializable {

    private String id;

    private String name;
}
