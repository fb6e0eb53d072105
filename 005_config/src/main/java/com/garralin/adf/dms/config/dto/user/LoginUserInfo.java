/*
 * Logged-in user's tenant, identity, role and request details; Lombok @Data generates accessors,
 * equals, hashCode and toString.
 */
package com.garralin.adf.dms.config.dto.user;

import lombok.Data;

@Data
public class LoginUserInfo {

    private String tenantId;

    /**
     * 租户标识，租户模式下即租户数据所在的 schema
     */
    private String tenantKey;

    /**
     * Boxed, so may be null when unset.
     */
    private Boolean tenantAdmin;

    private String userId;

    private String userName;

    private String roleId;

    private String requestRemoteAddr;

    private String requestUserAgent;

    private String xzqdm;

    /**
     * 用户来源（身份认证系统）
     */
    private String identitySource;



}
