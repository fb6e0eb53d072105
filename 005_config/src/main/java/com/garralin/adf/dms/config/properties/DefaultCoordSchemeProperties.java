/*
 * Binds properties under project.default-coord-scheme into a Spring bean exposing a spatial
 * reference id and tiling scheme name.
 */
package com.garralin.adf.dms.config.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "project.default-coord-scheme")
@Data
public class DefaultCoordSchemeProperties {
    /**
     * Stays 4490 unless the srid property is set.
     */
    private Integer srid = 4490;
    private String tilingSchemeName;
}
