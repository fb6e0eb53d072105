/*
 * Lists backup-capable data sources with their latest backup state, and starts asynchronous
 * backups of PostgreSQL-style databases (through pg_dump) or shared folders (through a directory
 * copy). The static inBackup list is the shared lock between calls: backup adds a key before
 * starting, and either backup itself or the pooled task removes it. Each successful backup writes
 * a DsBackup row, which listDataSource later reads back as the completed state and time.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.DateTimeUtil;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.EnvironmentConfig;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dao.DsBackupDao;
import com.garralin.adf.dms.datasource.dto.backup.BackupDataSourceDTO;
import com.garralin.adf.dms.datasource.dto.backup.BackupDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.entity.DsBackup;
import com.garralin.adf.dms.datasource.service.DataSourceBackupService;
import com.garralin.adf.dms.datasource.service.DataSourceService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Service
public class DataSourceBackupServiceImpl  implements DataSourceBackupService {

    private static final Logger log = LoggerFactory.getLogger(DataSourceBackupServiceImpl.class);

    @Resource
    private DataSourceService dataSourceService;

    @Resource
    private DsBackupDao dsBackupDao;

    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutorData;

    /**
     * Keys of data sources with a backup running. The list is static, so it is shared by every
     * instance and thread. Callers that check and then add must hold its monitor to make the two
     * steps atomic.
     */
    private static List<String> inBackup = Collections.synchronizedList(new ArrayList<>());


    @Override
    public List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> dataStoreTypes, String keyword) {
        List<DataSourceDTO> result = new ArrayList<>();
        List<DataSourceTypeEnum> sourceTypes = new ArrayList<>();
        sourceTypes.add(DataSourceTypeEnum.PostgreSql);
        sourceTypes.add(DataSourceTypeEnum.ShareFolder);

        List<DataSourceDTO> dataSourceList = dataSourceService.listDataSource(dataStoreTypes, sourceTypes, keyword);
        // toAbsolutePath resolves a relative setting such as the default "backup" against the
        // process working directory.
        String backupDir = Paths.get(EnvironmentConfig.getProperty("project.backup-path", "backup")).toAbsolutePath().toString();

        List<DsBackup> dsBackupList = dsBackupDao.queryLatest();

        dataSourceList.forEach(item->{
            DataSourceTypeEnum dataSourceType = DataSourceTypeEnum.getByValue(item.getDataSourceType());
            String backupState = "";
            Date backupTime = null;
            // A null or empty result from queryLatest leaves every source with no time and an
            // empty state.
            if(dsBackupList != null && dsBackupList.size()>0){
                DsBackup dsBackup = ListUtil.find(dsBackupList, f->item.getKey().equals(f.getDsKey()));
                if(dsBackup != null){
                    backupTime = dsBackup.getBackupTime();
                    backupState = "已完成";
                }
            }
            if(inBackup.contains(item.getKey())){
                backupState = "备份中";
            }
            // HighgoSecurity shares the database DTO with PostgreSql, although only PostgreSql and
            // ShareFolder are requested above. Unsupported types are dropped from the result.
            switch (dataSourceType){
                case PostgreSql:
                case HighgoSecurity:
                    DataSourceDTO backupDataSource = new BackupDatabaseDTO();
                    BeanUtils.copyProperties(item, backupDataSource);
                    ((BackupDatabaseDTO) backupDataSource).setBackupDir(backupDir);
                    ((BackupDatabaseDTO) backupDataSource).setBackupState(backupState);
                    ((BackupDatabaseDTO) backupDataSource).setBackupTime(backupTime);
                    result.add(backupDataSource);
                    break;
                case ShareFolder:
                    DataSourceDTO backupDataSource2 = new BackupDataSourceDTO();
                    BeanUtils.copyProperties(item, backupDataSource2);
                    ((BackupDataSourceDTO) backupDataSource2).setBackupDir(backupDir);
                    ((BackupDataSourceDTO) backupDataSource2).setBackupState(backupState);
                    ((BackupDataSourceDTO) backupDataSource2).setBackupTime(backupTime);
                    result.add(backupDataSource2);
                    break;
                case NotSupport:
                case OracleSpatial:
                case KingBase:
                case Highgo:
                    break;
            }
        });

        return result;
    }

    @Override
    public Boolean backup(String dsKey, String targetDir) {

        // The check and the add share one lock, so two concurrent calls for the same key cannot
        // both pass. The second call gets the in-progress error.
        synchronized (inBackup) {
            if(inBackup.contains(dsKey)){
                throw new RuntimeException("备份中的不能进行备份！");
            }
            inBackup.add(dsKey);
        }
        // started records whether a pooled task now owns removal of the key. Without it, the
        // finally block would clear the flag while the backup is still running.
        boolean started = false;

        try {

            DataSourceDTO dataSource = dataSourceService.getDataSourceDetail(dsKey);
            DataSourceTypeEnum dataSourceType = DataSourceTypeEnum.getByValue(dataSource.getDataSourceType());

            //不传，就用项目的备份目录
            if(StringUtil.isEmptyOrWhiteSpace(targetDir)){
                targetDir = Paths.get(EnvironmentConfig.getProperty("project.backup-path", "backup")).toAbsolutePath().toString();
            }

            Date backupDate = new Date();
            switch (dataSourceType){
                case PostgreSql:
                    //备份工具
                    Path pgsqlPath = Paths.get(EnvironmentConfig.getProperty("project.tool-path", "")).toAbsolutePath();
                    Path pgsqlBinPath = Paths.get(pgsqlPath.toString(), "pgsql", "bin");
                    if(!pgsqlBinPath.toFile().exists()){
                        throw new RuntimeException("未配置pgsql备份工具");
                    }
                    File dir = new File(targetDir);
                    if(!dir.exists()){
                        dir.mkdirs();
                    }
                    DatabaseDTO databaseDTO = (DatabaseDTO)dataSource;
                    // The file name is the database name followed by a 14-digit yyyyMMddHHmmss
                    // stamp. For database "sales", the task writes sales<stamp>.sql and
                    // sales<stamp>_log.txt into pgBackupDir.
                    String fileName = databaseDTO.getDbName() + DateTimeUtil.dateString(backupDate, "yyyyMMddHHmmss");
                    // The copy is made because the lambda needs an effectively final variable, and
                    // targetDir may have been reassigned above.
                    String pgBackupDir = targetDir;
                    //异步执行备份操作
                    threadPoolTaskExecutorData.execute(()-> backupPostgreSql(dataSource, pgBackupDir, fileName, backupDate, pgsqlBinPath, databaseDTO));
                    started = true;
                    return true;
                case ShareFolder:
                    // The new folder is the source folder's name plus the 14-digit stamp, placed
                    // under targetDir. Repeated backups therefore land in separate directories.
                    String dirName = FileUtil.getFileName(dataSource.getUrl()) + DateTimeUtil.dateString(backupDate, "yyyyMMddHHmmss");
                    String shareFolderBackupDir = Paths.get(targetDir, dirName).toString();
                    File sourceDir = new File(dataSource.getUrl());
                    if(!sourceDir.exists()){
                        throw new RuntimeException("文件夹不存在：" + sourceDir);
                    }
                    //记录备份记录
                    DsBackup record = new DsBackup();
                    record.setDsKey(dataSource.getKey());
                    record.setBackupPath(shareFolderBackupDir);
                    record.setBackupTime(backupDate);
                    //异步执行备份操作
                    threadPoolTaskExecutorData.execute(()-> backupShareFolder(dataSource, shareFolderBackupDir, record));
                    started = true;
                    return true;
                case NotSupport:
                case OracleSpatial:
                case KingBase:
                case Highgo:
                    throw new RuntimeException("不支持备份的数据源类型");
                case HighgoSecurity:
                    //备份工具
                    Path highgoPath = Paths.get(EnvironmentConfig.getProperty("project.backup-tool-path.highgo", "")).toAbsolutePath();
                    Path highgoBinPath = Paths.get(highgoPath.toString(), "bin");
                    if(!highgoBinPath.toFile().exists()){
                        throw new RuntimeException("未配置highgo备份工具" + highgoBinPath.toAbsolutePath());
                    }
                    File highgoDir = new File(targetDir);
                    if(!highgoDir.exists()){
                        highgoDir.mkdirs();
                    }
                    DatabaseDTO highgoDatabaseDTO = (DatabaseDTO)dataSource;
                    String highgoFileName = highgoDatabaseDTO.getDbName() + DateTimeUtil.dateString(backupDate, "yyyyMMddHHmmss");
                    String highgoBackupDir = targetDir;
                    //异步执行备份操作
                    threadPoolTaskExecutorData.execute(()-> backupPostgreSql(dataSource, highgoBackupDir, highgoFileName, backupDate, highgoBinPath, highgoDatabaseDTO));
                    started = true;
                    return true;
            }

        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
            throw new RuntimeException(ex.getMessage());
        }finally {
            // Throwing before execute leaves started false, so the key is released here. Once a
            // task is queued, the task's own finally releases it.
            if(!started){
                inBackup.remove(dsKey);
            }
        }
        return true;
    }

    @Override
    public List<DsBackup> listBackupRecords(String dsKey) {
        return dsBackupDao.selectByDsKey(dsKey);
    }



    /**
     * Runs on the executor thread. It dumps the database to a plain SQL file, copies the tool
     * output into a UTF-8 log next to it, and records the backup only when pg_dump exits with 0.
     * Errors are logged and never reach the caller, and the in-progress key is always released at
     * the end.
     */
    private void backupPostgreSql(DataSourceDTO dataSource, String targetDir, String fileName, Date backupDate, Path pgsqlPath, DatabaseDTO databaseDTO){
        try {
            String backupFilePath = Paths.get(targetDir, fileName + ".sql").toString();

            //记录备份记录
            DsBackup record = new DsBackup();
            record.setDsKey(dataSource.getKey());
            record.setBackupPath(backupFilePath);
            record.setBackupTime(backupDate);

            File backupFile = new File(backupFilePath);
            // Old files with the same name are removed first. The backup file is deleted so a
            // stale dump cannot be mistaken for output from a failed run.
            if(backupFile.exists()){
                backupFile.delete();
            }

            String user = databaseDTO.getUserName();
            String password = databaseDTO.getPassword();
            String dbName = databaseDTO.getDbName();

            // -F p selects plain SQL output and -b includes large objects. pgsqlPath is the bin
            // directory chosen by backup, not the tool root.
            String[] command = new String[] {pgsqlPath.toAbsolutePath() + "/pg_dump", "-F", "p", "-b", "-h", databaseDTO.getHost(), "-p", databaseDTO.getPort(), "-U", user, "-d", dbName, "-f", backupFilePath};
            log.info("备份命令：" + String.join(" ", command));
            ProcessBuilder processBuilder = new ProcessBuilder(command);

            // The password goes through PGPASSWORD rather than the argument list. This also keeps
            // it out of the command logged above.
            processBuilder.environment().put("PGPASSWORD", password);
            // With both streams merged, reading one stream drains all output. This stops the child
            // process from blocking on a full, unread error pipe.
            processBuilder.redirectErrorStream(true);  // 将错误流合并到标准输出流
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            // Tool output is decoded as GBK and re-encoded as UTF-8 when written to the log.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "GBK"))) {

                //日志要以utf8编码输出到日志文件
                Path logFilePath = Paths.get(targetDir, fileName + "_log.txt");
                if(logFilePath.toFile().exists()){
                    logFilePath.toFile().delete();
                }
                logFilePath.toFile().createNewFile();
                try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFilePath.toString()), StandardCharsets.UTF_8))) {

                    String line;
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);  //不输出到控制台，只输出到文件
                        writer.newLine();
                    }

                    // 等待进程执行完成
                    int exitCode = process.waitFor();
                    if (exitCode == 0) {
                        log.error("备份命令成功执行");
                        // An insert failure is caught below and only logged, so the dump file may
                        // exist with no record.
                        dsBackupDao.insert(record);
                    } else {
                        log.error("备份命令执行失败，退出码: " + exitCode);
                    }
                }
            }

        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
        }finally {
            // Removing the key in finally lets a new backup of this source start, whether the dump
            // succeeded, failed or threw.
            inBackup.remove(dataSource.getKey());
        }

    }

    /**
     * Copies the source folder to targetDir and then inserts the prepared record. If the copy
     * throws, no record is written, but the in-progress key is still released.
     */
    private void backupShareFolder(DataSourceDTO dataSource, String targetDir, DsBackup record){
        try {
            FileUtil.copy(dataSource.getUrl(), targetDir);
            dsBackupDao.insert(record);
        }catch (Exception ex){
            log.error(ex.getMessage(), ex);
        }finally {
            inBackup.remove(dataSource.getKey());
        }
    }

}
