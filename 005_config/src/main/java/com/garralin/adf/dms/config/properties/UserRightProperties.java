package com.garralin.adf.dms.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * 是否启用项目配置权限相关校验
 *
 */

@Configuration
@ConfigurationProperties(prefix = "right")
@Data
public class UserRightProperties {
    /**
     * 租户功能
     */
    private Boolean tenantEnabled = false;
    /**
     * 目录权限
     */
    private Boolean catalogEnable = false;
    /**
     * 数据源权限
     */
    private Boolean dataSourceEnable = false;
    /**
     * 行政区划权限
     */
    private Boolean xzqhEnable = false;

    /**
     * 管理员roleId
     */
    private String adminRoleId = null;
}
