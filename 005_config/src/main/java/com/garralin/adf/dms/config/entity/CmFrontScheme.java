/*
 * Client scheme row keyed by its string key, tied to one user through bindingUser and userId.
 */
package com.garralin.adf.dms.config.entity;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户端方案
 */
@Data
public class CmFrontScheme implements Serializable {

    /**
     * 方案key（主键）
     */
    private String key;

    private String name;

    private String type;

    private String group;

    private Integer order;

    /**
     * 是否绑定用户，1是0否
     */
    private Integer bindingUser;

    /**
     * User the scheme is bound to when bindingUser is 1.
     */
    private String userId;

    /**
     * 方案内容
     */
    private String scheme;
}
