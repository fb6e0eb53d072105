/*
 * Color item row owned by one scheme through colorId. ColorItemDTO carries its name, code and
 * color.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 颜色方案中的颜色项
 */
@Data
public class CmColorItem implements Serializable {

    private String id;

    /**
     * 所属颜色方案标识
     */
    private String colorId;

    private String name;

    private String code;

    private String color;
}
