/*
 * Lists the databases that can be backed up, triggers a backup for one data source key and returns
 * the stored backup records for a key. Each handler makes one call to DataSourceBackupService.
 */
package com.garralin.adf.dms.api.action.datasource;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.common.web.Response;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.entity.DsBackup;
import com.garralin.adf.dms.datasource.service.DataSourceBackupService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "01.12-数据源备份")
@RestController
@RequestMapping("/datasource/backup")
public class DataSourceBackupController {

    @Resource
    private DataSourceBackupService dataSourceBackupService;

    @ApiOperation("01-获取可备份的数据库列表")
    @GetMapping("/list")
    public Response<List<DataSourceDTO>> listDataSource(@RequestParam(required = false) String dataStoreTypes,
                                                  @RequestParam(required = false) String keyword) {
        // Stays null when no type filter is given, so the service receives null rather than an
        // empty list.
        List<DataStoreTypeEnum> storeTypes = null;
        if(StringUtil.isNotEmpty(dataStoreTypes)) {
            // Each comma-separated token is parsed with Integer.valueOf and mapped through
            // getByValue; for example, "1,3" yields the enums for values 1 and 3, while a
            // non-numeric token throws NumberFormatException.
            storeTypes = StringUtil.split(dataStoreTypes, ",",
                    t->DataStoreTypeEnum.getByValue(Integer.valueOf(t)));
        }
        return Response.ok(dataSourceBackupService.listDataSource(storeTypes,keyword));
    }

    @ApiOperation("02-备份")
    @PostMapping("")
    public Response<Boolean> listDataSource(String dsKey) {
        // Passes an empty string as the second argument to backup.
        return Response.ok(dataSourceBackupService.backup(dsKey, ""));
    }

    @ApiOperation("03-获取备份记录")
    @GetMapping("/record")
    public Response<List<DsBackup>> listBackupRecords(@RequestParam String dsKey) {
        // dsKey is required here, unlike in the backup handler, so a request without it is
        // rejected before the service runs.
        return Response.ok(dataSourceBackupService.listBackupRecords(dsKey));
    }
}
