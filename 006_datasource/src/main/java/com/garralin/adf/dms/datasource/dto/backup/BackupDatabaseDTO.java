/*
 * Extends the database transfer object with the same three backup fields: directory, state and
 * time.
 */
package com.garralin.adf.dms.datasource.dto.backup;

import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import lombok.Data;

import java.util.Date;

@Data
public class BackupDatabaseDTO extends DatabaseDTO {
    private String backupDir;
    private String backupState;
    private Date backupTime;
}
