/*
 * Creates and edits plain tables and SQL-defined table views in a geodatabase data source, and
 * records a data phase and a system log entry for each change. Every method first resolves the
 * data source details from a key, opens a feature workspace on it and closes that workspace in a
 * finally block once it has opened. Create methods take the key from the DTO and return a dataset
 * id derived from that key and the new dataset. Update methods decode both the key and the dataset
 * name from the id they are given. View methods validate any non-blank definition SQL against the
 * data source type before opening the workspace.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.create.TableCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TableEditDTO;
import com.garralin.adf.dms.datasource.dto.create.TableViewCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TableViewEditDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.TableDatasetService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoTableQueryCheckUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import javax.annotation.Resource;

import lombok.SneakyThrows;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class TableDatasetServiceImpl implements TableDatasetService {
    @Resource
    private DataSourceManager dataSourceManager;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private SysLogService sysLogService;

    /**
     * Builds the field list, creates the table under its schema-qualified name, then applies the
     * alias and data phase to the new table. A workspace that cannot be opened fails the assertion
     * before the try block, so there is nothing to close on that path.
     */
    @Override
    public String createTable(TableCreateDTO tableCreateDTO) {
        String dsKey = tableCreateDTO.getDsKey();
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dsKey);

        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace,"数据源连接失败！");
        try {
            String newDatasetName = tableCreateDTO.getName();
            // A non-blank schema is prefixed to the name, so schema "gis" and name "roads" give
            // "gis.roads". A blank or whitespace schema keeps the bare name, and the existence
            // check below uses the same qualified name.
            if(!StringUtil.isEmptyOrWhiteSpace(tableCreateDTO.getSchemaName())){
                newDatasetName = tableCreateDTO.getSchemaName() + "." + tableCreateDTO.getName();
            }
            if (featureWorkspace.datasetExist(newDatasetName)) {
                throw new RuntimeException(newDatasetName + " 已存在！");
            }
            Assert.notNull(tableCreateDTO.getFields(), "字段不能未空");
            // The object id field is always added first, so every created table has exactly one
            // OID field even when the caller sends none.
            IFields fields=new Fields();
            IField oidField= FieldUtil.buildObjectIdField("f_oid","编号");
            fields.addField(oidField);
            for (FieldDTO fieldDTO : tableCreateDTO.getFields()) {
                // Each field DTO must carry a field type. An OID entry renames the default id
                // field instead of adding a second one, and if several OID entries are sent, the
                // last one's name and alias win.
                if(fieldDTO.getFieldType().intValue()== FieldType.OID.getValue()){
                    oidField.setName(fieldDTO.getName());
                    oidField.setAliasName(fieldDTO.getAliasName());
                }else {
                    // Non-OID fields whose name is already in the list are skipped, so for
                    // duplicate names the first definition is kept.
                    if(!fields.contains(fieldDTO.getName())){
                        fields.addField(FieldUtil.convertField(fieldDTO));
                    }
                }
            }
            ITable table = featureWorkspace.createTable(newDatasetName, fields);
            if (table == null) {
                // The message uses the unqualified name even though the table was requested under
                // the schema-qualified one.
                throw new RuntimeException(tableCreateDTO.getName() + "表格创建失败");
            }

            //新建表后修改别名
            if (StringUtil.isNotEmpty(tableCreateDTO.getAliasName())
                    && !tableCreateDTO.getAliasName().equals(tableCreateDTO.getName())) {
                // Runs only when an alias is given and differs from the name, so an alias equal to
                // the name leaves the table's default alias unchanged.
                table.alterAliasName(tableCreateDTO.getAliasName());
            }
            // This id is used both as the key for the saved data phase and as the return value.
            String id = GeoDatasetUtil.getGeoDatasetId(dsKey, table);

            //更新数据阶段
            if (StringUtil.isNotEmpty(tableCreateDTO.getDataPhase())) {
                dataSourceManager.saveDatasetDataPhase(id, tableCreateDTO.getDataPhase());
            }

            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("创建%s：%s > %s", table.getType()
                    .getDesc(), dataSourceDTO.getName(), table.getFullName()));
            return id;
        }
        finally {
            // Closing here also covers the exceptions thrown for an existing name or a failed
            // create.
            featureWorkspace.close();
        }
    }

    /**
     * Applies only the parts that changed or were supplied. The alias is updated when it differs,
     * and fields are updated when the list is non-null. The data phase is saved on every call,
     * even when it is null or empty, unlike in createTable.
     */
    @Override
    public void updateTable(TableEditDTO tableEditDTO) {
        // The dataset id carries both the data source key and the dataset name, so no separate key
        // is needed in the edit DTO.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(tableEditDTO.getId());
        String dsKey = datasetNameInfo.getDsKey();
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dsKey);

        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace,"数据源连接失败！");
        try {
            ITable table = featureWorkspace.openTable(datasetNameInfo.getName());
            Assert.notNull(table, datasetNameInfo.getName() + " 打开失败");

            //别名更新
            if (!StringUtil.equals(table.getAliasName(), tableEditDTO.getAliasName())) {
                // Delegates with the dataset id as well as the open table, so the alias change is
                // handled by the geodatabase service and not directly on the table.
                geoDatabaseService.updateDatasetAliasName(tableEditDTO.getId(), table, tableEditDTO.getAliasName());
            }

            //字段更新
            if(tableEditDTO.getFields() != null){
                // A null list leaves existing fields untouched, while a non-null list, even an
                // empty one, is passed on with the data source details.
                geoDatabaseService.updateDatasetFields(table, tableEditDTO.getFields(),dataSourceDTO);
            }

            //更新数据阶段
            dataSourceManager.saveDatasetDataPhase(tableEditDTO.getId(), tableEditDTO.getDataPhase());

            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("修改%s：%s > %s", table.getType()
                    .getDesc(), dataSourceDTO.getName(), table.getFullName()));
        }
        finally {
            featureWorkspace.close();
        }

    }

    /**
     * Lombok's SneakyThrows lets checked exceptions from the SQL check or the workspace calls
     * propagate without being declared.
     */
    @SneakyThrows
    @Override
    public String createTableView(TableViewCreateDTO tableViewCreateDTO) {
        String dsKey = tableViewCreateDTO.getDsKey();
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dsKey);
        if (!StringUtil.isEmptyOrWhiteSpace(tableViewCreateDTO.getDefinitionSql())) {
            // Checking before the workspace opens means rejected SQL never opens a connection. The
            // data source type is passed so the check can apply rules for that database type.
            GeoTableQueryCheckUtil.checkTableQuerySql(DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()),
                    tableViewCreateDTO.getDefinitionSql());
        }

        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace,"数据源连接失败！");
        try {
            String newDatasetName = tableViewCreateDTO.getName();
            if(!StringUtil.isEmptyOrWhiteSpace(tableViewCreateDTO.getSchemaName())){
                newDatasetName = tableViewCreateDTO.getSchemaName() + "." + tableViewCreateDTO.getName();
            }
            if (featureWorkspace.datasetExist(newDatasetName)) {
                throw new RuntimeException(newDatasetName + " 已存在！");
            }
            // The view is created under the schema-qualified name with the definition SQL as
            // given, which is not trimmed here.
            ITableView tableView = featureWorkspace.createTableView(newDatasetName
                    , tableViewCreateDTO.getDefinitionSql());
            if (tableView == null) {
                throw new RuntimeException(tableViewCreateDTO.getName() + "视图创建失败");
            }

            //新建视图后修改别名
            if (StringUtil.isNotEmpty(tableViewCreateDTO.getAliasName())
                    && !tableViewCreateDTO.getAliasName().equals(tableViewCreateDTO.getName())) {
                // As with tables, the alias is applied only when it is non-empty and differs from
                // the name.
                tableView.alterAliasName(tableViewCreateDTO.getAliasName());
            }
            String id = GeoDatasetUtil.getGeoDatasetId(dsKey, tableView);

            //更新数据阶段
            if (StringUtil.isNotEmpty(tableViewCreateDTO.getDataPhase())) {
                dataSourceManager.saveDatasetDataPhase(id, tableViewCreateDTO.getDataPhase());
            }

            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("创建%s：%s > %s", tableView.getType()
                    .getDesc(), dataSourceDTO.getName(), tableView.getFullName()));
            return id;
        }
        finally {
            featureWorkspace.close();
        }
    }

    /**
     * The SQL is validated before opening the workspace, then the view's SQL and alias are updated
     * only when they change. The data phase is saved unconditionally.
     */
    @SneakyThrows
    @Override
    public void updateTableView(TableViewEditDTO tableViewEditDTO) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(tableViewEditDTO.getId());
        String dsKey = datasetNameInfo.getDsKey();
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dsKey);
        if (!StringUtil.isEmptyOrWhiteSpace(tableViewEditDTO.getDefinitionSql())) {
            GeoTableQueryCheckUtil.checkTableQuerySql(DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()),
                    tableViewEditDTO.getDefinitionSql());
        }
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace,"数据源连接失败！");
        try {
            ITableView tableView = featureWorkspace.openTableView(datasetNameInfo.getName());
            Assert.notNull(tableView, datasetNameInfo.getName() + " 打开失败");

            //SQL更新
            if (!StringUtil.isEmptyOrWhiteSpace(tableViewEditDTO.getDefinitionSql())
                    && !tableView.getDefinitionSql().equals(tableViewEditDTO.getDefinitionSql())) {
                // The comparison above uses the untrimmed input, so current "select 1" against
                // incoming " select 1 " counts as a change and the view is rebuilt with the
                // trimmed "select 1". The trimmed SQL is also written back into the DTO.
                tableViewEditDTO.setDefinitionSql(tableViewEditDTO.getDefinitionSql().trim());
                tableView.updateView(tableViewEditDTO.getDefinitionSql());
            }

            //别名更新
            if (!StringUtil.equals(tableView.getAliasName(), tableViewEditDTO.getAliasName())) {
                // The view is passed where the table update passes a table, so the same alias
                // routine serves both kinds of dataset.
                geoDatabaseService.updateDatasetAliasName(tableViewEditDTO.getId(), tableView
                        , tableViewEditDTO.getAliasName());
            }

            //更新数据阶段
            dataSourceManager.saveDatasetDataPhase(tableViewEditDTO.getId(), tableViewEditDTO.getDataPhase());

            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("修改%s：%s > %s", tableView.getType()
                    .getDesc(), dataSourceDTO.getName(), tableView.getFullName()));
        }
        finally {
            featureWorkspace.close();
        }
    }

}
