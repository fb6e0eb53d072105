/*
 * Lombok data holder for database connection settings plus the name of one dataset.
 */
package com.garralin.adf.gis.geosrv.publish;

import lombok.Data;

@Data
public class PublishDataset {
    private String dbUrl;
    private String dbUser;
    private String dbPassword;
    private String dbType;
    private String datasetName;
}
