package com.garralin.adf.dms.config.dto.user;

import lombok.Data;

@Data
public class LoginUserInfo {

    private String tenantId;

    /**
     * Boxed Boolean, so tenantAdmin may be null rather than false.
     */
    private Boolean tenantAdmin;

    private String userId;

    private String userName;

    private String roleId;

    private String requestRemoteAddr;

    private String requestUserAgent;

    private String xzqdm;



}
