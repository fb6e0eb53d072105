/*
 * System parameter row; group rows and parameter rows share this one shape, and a parameter
 * carries its key, display name, value and description.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 系统参数：type 1 为分组行，type 0 为参数行（groupId 指向所在分组）
 */
@Data
public class SysParam implements Serializable {

    private Long id;

    private Integer type;

    private Long groupId;

    private String key;

    private String name;

    private String value;

    private String desc;

    private String userKey;
}
