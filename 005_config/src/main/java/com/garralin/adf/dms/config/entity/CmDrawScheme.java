/*
 * Draw scheme row; groups and schemes share the table, and a scheme's groupId names its group.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

/**
 * 标绘方案：type 0 为分组，1 为方案
 */
@Data
public class CmDrawScheme implements Serializable {

    private String id;

    private String name;

    private String desc;

    private String style;

    private String groupId;

    private Integer type;

    /**
     * Owning user, absent from DrawSchemeEditDTO, so the edit form never supplies it.
     */
    private String userId;

    private Date createTime;
}
