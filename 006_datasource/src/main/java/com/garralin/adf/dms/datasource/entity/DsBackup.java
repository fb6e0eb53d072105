/*
 * A serializable record that pairs a dsKey with a backup path and the time of that backup.
 */
package com.garralin.adf.dms.datasource.entity;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class DsBackup implements Serializable {
    private String dsKey;

    private String backupPath;

    private Date backupTime;
}
