/*
 * Extends the data source transfer object with a backup directory, backup state and backup time,
 * with Lombok generating the accessors.
 */
package com.garralin.adf.dms.datasource.dto.backup;

import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import lombok.Data;

import java.util.Date;

@Data
public class BackupDataSourceDTO extends DataSourceDTO {
    private String backupDir;
    private String backupState;
    private Date backupTime;
}
