/*
 * Writes edits to geographic datasets: single and batch inserts and updates keyed by object id,
 * deletes by an id list or by a filter, and a batch update that runs a generated SQL UPDATE. Every
 * public method follows the same path. It resolves the dataset id through DatasetUtil into a
 * data-source key, type and name, fetches the data-source details, and opens a feature workspace.
 * It then opens the dataset, does the edit and closes the workspace in a finally block. The batch
 * insert and update methods group requests by dataset id, open one workspace per group, and commit
 * only after every group has been written; on failure they roll back any workspace still in a
 * transaction. After a successful edit each method adds a system log line and, when asked,
 * rebuilds the cache of the map service that renders the dataset.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchDeleteDTO;
import com.garralin.adf.dms.datasource.dto.edit.DataBatchUpdateDTO;
import com.garralin.adf.dms.datasource.dto.edit.GeoDataEditDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.GeoDatabaseEditService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoTableQueryCheckUtil;
import com.garralin.adf.dms.datasource.util.SpatailQueryUtil;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.QueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class GeoDatabaseEditServiceImpl implements GeoDatabaseEditService {

    private static final Logger log = LoggerFactory.getLogger(GeoDatabaseEditServiceImpl.class);

    /**
     * Used only by updateRenderIndex, to look up a dataset's render settings and the details of
     * the server that publishes it.
     */
    @Resource
    private DataSourceManager dataSourceManager;

    /**
     * Turns server data-source details into an IGeoServer; used only when rebuilding a render
     * cache.
     */
    @Resource
    private GeoServerEngineService geoServerEngineService;

    /**
     * Maps the data-source key taken from a dataset id to the connection details passed to
     * GeoDatabaseUtil.openGeoDatabase.
     */
    @Resource
    private GeoDatabaseService geoDatabaseService;

    /**
     * Receives one audit line per edit, written only after the edit has succeeded; in the batch
     * methods that means after the commits.
     */
    @Resource
    private SysLogService sysLogService;


    /**
     * Inserts one record without an explicit transaction on the workspace and returns the object
     * id read back by insert. The log entry and render refresh happen only if insert returns
     * without throwing. A null dataset id fails the Assert with IllegalArgumentException before
     * any connection is opened.
     */
    @Override
    public Object insertData(GeoDataEditDTO geoDataEditDTO) {
        Assert.notNull(geoDataEditDTO.getDatasetId(), "数据集id不能为空！");
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(geoDataEditDTO.getDatasetId());
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            GeoDatasetType datasetType = GeoDatasetType.getByValue(datasetNameInfo.getType());
            IGeoDataset dataset = GeoDatasetUtil.openDataset(workspace,datasetType, datasetNameInfo.getName());
            Assert.notNull(dataset, datasetNameInfo.getName() + "数据集打开失败！");
            Object objectId = insert(dataset, geoDataEditDTO);
            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,String.format("插入1条数据：%s > %s", dataSourceDTO.getName(), dataset.getFullName()));

            // Boolean.TRUE.equals treats a null flag as false, so the render cache is rebuilt only
            // on an explicit true.
            if (Boolean.TRUE.equals(geoDataEditDTO.getUpdateRenderIndex())) {
                updateRenderIndex(geoDataEditDTO.getDatasetId());
            }

            return objectId;
        } finally {
            // Closing in finally releases the connection whether the insert succeeded or threw.
            workspace.close();
        }
    }

    /**
     * Returns object ids in the order the inserts ran: grouped by dataset in first-seen order, not
     * in the order of the input list. Example: inputs A1, B1, A2, where A and B are dataset ids,
     * return the ids for A1, A2, B1.
     */
    @Override
    public List<Object> batchInsertData(List<GeoDataEditDTO> geoDataEditDTOs) {
        // LinkedHashMap keeps the groups in the order each dataset id first appears, which fixes
        // the order of inserts, commits, logs and returned ids.
        Map<String,List<GeoDataEditDTO>> datasetGroup = new LinkedHashMap<>();
        for(GeoDataEditDTO geoDataEditDTO: geoDataEditDTOs){
            // All ids are checked before any workspace opens, so one null id rejects the whole
            // batch without touching the database.
            Assert.notNull(geoDataEditDTO.getDatasetId(), "数据集id不能为空！");
            List<GeoDataEditDTO> datas = datasetGroup.computeIfAbsent(geoDataEditDTO.getDatasetId(), k->new ArrayList<>());
            datas.add(geoDataEditDTO);
        }
        List<IFeatureWorkspace> workspaces = new ArrayList<>();
        List<Object> resultIds = new ArrayList<>();
        try {
            List<String> sysLogs = new ArrayList<>();
            for (String datasetId : datasetGroup.keySet()) {
                DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
                DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
                // Opens one workspace per dataset id, even when two datasets share a data source.
                // Each workspace is added to the list at once, so the finally block closes it even
                // if opening the dataset fails on the next lines.
                IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
                Assert.notNull(workspace, dataSourceDTO.getName() + "数据源连接失败！");
                workspaces.add(workspace);

                GeoDatasetType datasetType = GeoDatasetType.getByValue(datasetNameInfo.getType());
                IGeoDataset dataset = GeoDatasetUtil.openDataset(workspace,datasetType, datasetNameInfo.getName());
                Assert.notNull(dataset, datasetNameInfo.getName() + "数据集打开失败！");
                // The transaction starts only after the dataset has opened; a workspace that
                // failed before this point is closed but has nothing to roll back.
                workspace.beginTransaction();
                for(GeoDataEditDTO geoDataEditDTO:datasetGroup.get(datasetId)){
                    resultIds.add(insert(dataset, geoDataEditDTO));
                }

                sysLogs.add(String.format("插入%d条数据：%s > %s", datasetGroup.get(datasetId).size(), dataSourceDTO.getName(), dataset.getFullName()));
            }
            // Commits run in group order, and only after every group has been inserted. The catch
            // block then rolls back whichever workspaces still report an open transaction.
            for (IFeatureWorkspace workspace : workspaces) {
                workspace.commitTransaction();
            }
            // Log lines are buffered and written after the commits, so nothing is recorded for a
            // batch that is rolled back. The loop variable shadows the logger field inside this
            // loop.
            for(String log: sysLogs){
                sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,log);
            }
            for (String datasetId : datasetGroup.keySet()) {
                // Only the first request of each group decides whether that dataset's render cache
                // is rebuilt; the flag on later requests of the same group is not read.
                if (Boolean.TRUE.equals(datasetGroup.get(datasetId).get(0).getUpdateRenderIndex())) {
                    updateRenderIndex(datasetId);
                }
            }
            return resultIds;
        }catch (Exception e) {
            // Rollback errors are logged and swallowed so that the original exception e is the one
            // rethrown.
            try {
                for (IFeatureWorkspace workspace : workspaces) {
                    if (workspace.getInTransaction()) {
                        workspace.rollbackTransaction();
                    }
                }
            } catch (Exception e2) {
                log.error("回滚事务异常", e2);
            }
            throw e;
        } finally {
            for (IFeatureWorkspace workspace : workspaces) {
                workspace.close();
            }
        }
    }

    /**
     * Builds a new feature or row from the request, writes it through an insert cursor and returns
     * the object id read from it afterwards. Only FeatureClass and Table datasets are accepted;
     * any other type, including MosaicDataset, throws. A null wkt leaves the geometry unset, and a
     * null data map sets no attribute values here.
     */
    private Object insert(IGeoDataset dataset, GeoDataEditDTO geoDataEditDTO) {
        if (dataset.getType() == GeoDatasetType.FeatureClass) {
            IFeatureClass featureClass = (IFeatureClass) dataset;
            IFeature feature = featureClass.createFeature();
            if (geoDataEditDTO.getWkt() != null) {
                // A WKT that createGeometry cannot turn into a geometry comes back as null and is
                // rejected before any attribute is set.
                IGeometry geometry = GeometryFunc.createGeometry(geoDataEditDTO.getWkt());
                if(geometry==null){
                    throw new RuntimeException("几何图形不正确");
                }
                feature.setGeometry(geometry);
            }
            if (geoDataEditDTO.getData() != null) {
                for (String fldName : geoDataEditDTO.getData().keySet()) {
                    // Every key must name an existing field. The first unknown one throws, and
                    // nothing has been written yet because the insert cursor is only opened
                    // afterwards.
                    if(!feature.getFields().contains(fldName)){
                        throw new RuntimeException(String.format("[%s]字段不存在", fldName));
                    }
                    feature.setValue(fldName, geoDataEditDTO.getData().get(fldName));
                }
            }
            IFeatureCursor cursor = featureClass.insertFeature();
            try {
                cursor.insertFeature(feature);
            } finally {
                // The cursor is released even when insertFeature throws.
                if (cursor != null) cursor.release();
            }

            return feature.getObjectId();
        } else if (dataset.getType() == GeoDatasetType.Table) {
            // Tables take attributes only; a wkt on the request is not read for this type.
            ITable table = (ITable) dataset;
            IRow row = table.createRow();
            if (geoDataEditDTO.getData() != null) {
                for (String fldName : geoDataEditDTO.getData().keySet()) {
                    if(!row.getFields().contains(fldName)){
                        throw new RuntimeException(String.format("[%s]字段不存在", fldName));
                    }
                    row.setValue(fldName, geoDataEditDTO.getData().get(fldName));
                }
            }
            ICursor cursor = table.insertRow();
            try {
                cursor.insertRow(row);
            } finally {
                if (cursor != null) cursor.release();
            }
            return row.getObjectId();
        } else {
            throw new RuntimeException(dataset.getFullName() + ":" + dataset.getType() + " 不支持编辑");
        }
    }

    /**
     * Updates one record by object id and returns the result of update. False means the cursor
     * reported no update; then no log is written and the render cache is left alone. A record that
     * does not exist surfaces as an exception from update, not as false.
     */
    @Override
    public boolean updateData(GeoDataEditDTO geoDataEditDTO){
        Assert.notNull(geoDataEditDTO.getDatasetId(), "数据集id不能为空！");
        Assert.notNull(geoDataEditDTO.getObjectId(), "数据oid不能为空！");
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(geoDataEditDTO.getDatasetId());
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            GeoDatasetType datasetType = GeoDatasetType.getByValue(datasetNameInfo.getType());
            IGeoDataset dataset = GeoDatasetUtil.openDataset(workspace,datasetType, datasetNameInfo.getName());
            Assert.notNull(dataset, datasetNameInfo.getName() + "数据集打开失败！");
            boolean result = update(dataset, geoDataEditDTO);
            if (result) {
                sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,String.format("修改1条数据：%s > %s", dataSourceDTO.getName(), dataset.getFullName()));

                if (Boolean.TRUE.equals(geoDataEditDTO.getUpdateRenderIndex())) {
                    updateRenderIndex(geoDataEditDTO.getDatasetId());
                }
            }
            return result;
        } finally {
            workspace.close();
        }
    }

    /**
     * Uses the same grouping, per-dataset workspaces and deferred commit as batchInsertData. A
     * false result from any single update is turned into an exception, so the whole batch rolls
     * back. Returns true only when every update and every commit succeeded.
     */
    @Override
    public boolean batchUpdateData(List<GeoDataEditDTO> geoDataEditDTOs){
        Map<String,List<GeoDataEditDTO>> datasetGroup = new LinkedHashMap<>();
        for(GeoDataEditDTO geoDataEditDTO: geoDataEditDTOs){
            Assert.notNull(geoDataEditDTO.getDatasetId(), "数据集id不能为空！");
            Assert.notNull(geoDataEditDTO.getObjectId(), "数据oid不能为空！");
            List<GeoDataEditDTO> datas = datasetGroup.computeIfAbsent(geoDataEditDTO.getDatasetId(), k -> new ArrayList<>());
            datas.add(geoDataEditDTO);
        }
        List<IFeatureWorkspace> workspaces = new ArrayList<>();
        try {
            List<String> sysLogs = new ArrayList<>();
            for (String datasetId : datasetGroup.keySet()) {
                DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
                DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
                IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
                Assert.notNull(workspace, dataSourceDTO.getName() + "数据源连接失败！");
                workspaces.add(workspace);
                GeoDatasetType datasetType = GeoDatasetType.getByValue(datasetNameInfo.getType());
                IGeoDataset dataset = GeoDatasetUtil.openDataset(workspace,datasetType, datasetNameInfo.getName());
                Assert.notNull(dataset, datasetNameInfo.getName() + "数据集打开失败！");
                workspace.beginTransaction();
                for(GeoDataEditDTO geoDataEditDTO:datasetGroup.get(datasetId)){
                    if (!update(dataset, geoDataEditDTO)) {
                        throw new RuntimeException(String.format("[%s]->[%s]数据修改失败", dataset.getName(), geoDataEditDTO.getObjectId()));
                    }
                }
                sysLogs.add(String.format("修改%d条数据：%s > %s", datasetGroup.get(datasetId).size(), dataSourceDTO.getName(), dataset.getFullName()));
            }
            for (IFeatureWorkspace workspace : workspaces) {
                workspace.commitTransaction();
            }
            for(String log: sysLogs){
                sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,log);
            }
            for (String datasetId : datasetGroup.keySet()) {
                // As in the batch insert, the first request of each group decides the render
                // refresh.
                if (Boolean.TRUE.equals(datasetGroup.get(datasetId).get(0).getUpdateRenderIndex())) {
                    updateRenderIndex(datasetId);
                }
            }
            return true;
        }catch (Exception e) {
            try {
                for (IFeatureWorkspace workspace : workspaces) {
                    if (workspace.getInTransaction()) {
                        workspace.rollbackTransaction();
                    }
                }
            } catch (Exception e2) {
                log.error("回滚事务异常", e2);
            }
            throw e;
        } finally {
            for (IFeatureWorkspace workspace : workspaces) {
                workspace.close();
            }
        }
    }

    /**
     * Finds one record by object id with an update cursor limited to the fields being changed,
     * sets the new values and geometry, and returns what the cursor's updateRow reports. A Table
     * with no data, or another dataset with neither wkt nor data, returns true without opening a
     * cursor. A MosaicDataset is edited through its catalog feature class; any type other than
     * Table, FeatureClass or MosaicDataset throws.
     */
    private boolean update(IGeoDataset dataset, GeoDataEditDTO geoDataEditDTO) {
        ITable table = null;
        IField shapeField = null;
        if (dataset.getType() == GeoDatasetType.Table ) {
            if (geoDataEditDTO.getData() == null || geoDataEditDTO.getData().size() == 0) {
                return true;
            }
            table = (ITable) dataset;

        } else {
            if (geoDataEditDTO.getWkt() == null && (geoDataEditDTO.getData() == null || geoDataEditDTO.getData().size() == 0)) {
                return true;
            }
            IFeatureClass featureClass = null;
            if(dataset.getType() == GeoDatasetType.FeatureClass){
                featureClass = (IFeatureClass) dataset;
            }else if(dataset.getType() == GeoDatasetType.MosaicDataset){
                IMosaicDataset mosaicDataset = (IMosaicDataset) dataset;
                featureClass = mosaicDataset.getCatalog();
            }else{
                throw new RuntimeException(dataset.getName() + ":" +dataset.getType() + " 不支持编辑");
            }
            table = (ITable) featureClass;
            // shapeField is looked up only for feature-backed datasets; for a Table it stays null,
            // so a wkt is ignored.
            shapeField = featureClass.getFields().findField(featureClass.getShapeFieldName());
        }
        // A dataset without an object id field cannot be addressed by id, so it is rejected.
        Assert.notNull(table.getOidFieldName(), dataset.getName() + " 没有主键，不支持编辑");

        IField oidField = table.getFields().findField(table.getOidFieldName());
        Assert.notNull(oidField, table.getOidFieldName() + " 主键字段不存在！");
        String oidFieldName = oidField.getName();
        // When the field has a physical column name, that name is used in double quotes, so the
        // where clause matches the stored column exactly, including its case.
        if(StringUtil.isNotEmpty(oidField.getPhysicalName())){
            oidFieldName = "\"" + oidField.getPhysicalName()+ "\"";
        }
        String whereClause;
        // String ids are quoted; every other oid type is treated as a number.
        if(table.getOIDFieldType()!=null && table.getOIDFieldType() == FieldType.String){
            // escape single quotes so the id stays a string literal
            whereClause = String.format("%s = '%s'", oidFieldName, String.valueOf(geoDataEditDTO.getObjectId()).replace("'", "''"));
        }else{
            // Numeric ids pass through BigDecimal after trimming, so " 12 " becomes 12 and 1E3
            // becomes 1000. A value that is not a number throws NumberFormatException before any
            // query runs.
            whereClause = String.format("%s = %s", oidFieldName, new BigDecimal(String.valueOf(geoDataEditDTO.getObjectId()).trim()).toPlainString());
        }

        // The oid field is always in the sub-field list; a data key equal to it, ignoring case, is
        // not added a second time.
        List<String> updateFieldNames = new ArrayList<>();
        updateFieldNames.add(table.getOidFieldName());
        if (geoDataEditDTO.getData() != null) {
            for(String fld: geoDataEditDTO.getData().keySet()){
                if(fld.equalsIgnoreCase(table.getOidFieldName())) continue;
                if(table.getFields().contains(fld)) {
                    updateFieldNames.add(fld);
                }else{
                    // Unknown fields throw before the cursor opens, so a bad key changes nothing.
                    throw new RuntimeException(fld + " 字段不存在");
                }
            }
        }
        // Example: data with keys name and width plus a wkt, on a feature class whose oid is
        // OBJECTID and whose shape field is SHAPE, gives the sub-fields OBJECTID,name,width,SHAPE,
        // with the data keys in the map's key order.
        if(geoDataEditDTO.getWkt()!= null && shapeField != null){
            updateFieldNames.add(shapeField.getName());
        }
        QueryFilter filter = new QueryFilter();
        filter.setSubFields(String.join(",", updateFieldNames));
        filter.setWhereClause(whereClause);
        ICursor cursor = table.updateRow(filter);
        try {
            IRow row = cursor.nextRow();
            // Only the first row returned is edited. If no row matches, Assert throws and the
            // finally block still releases the cursor.
            Assert.notNull(row, String.format("[%s]->[%s]数据不存在", dataset.getName(), geoDataEditDTO.getObjectId()));

            if (geoDataEditDTO.getData() != null) {
                for (String fldName : geoDataEditDTO.getData().keySet()) {
                    // Every data key is written, including the oid field if the caller sent it;
                    // that key was skipped by the existence check above.
                    row.setValue(fldName, geoDataEditDTO.getData().get(fldName));
                }
            }
            if (geoDataEditDTO.getWkt() != null && shapeField != null) {
                // The WKT is parsed only after the row is found, so a bad geometry is reported
                // after the lookup but before updateRow is called.
                IGeometry geometry = GeometryFunc.createGeometry(geoDataEditDTO.getWkt());
                if(geometry==null){
                    throw new RuntimeException("几何图形不正确");
                }
                row.setValue(shapeField.getName(), geometry);
            }

            return cursor.updateRow(row);
        } finally {
            if (cursor != null) cursor.release();
        }
    }

    /**
     * Deletes one or more records named by a comma-separated id list, inside a single workspace
     * transaction. Example: "3,7,9" gives three deleteRow calls and a log count of 3; String.split
     * drops trailing empty entries, so "3,7," counts 2. A dataset that is an ITable is used
     * directly, and a MosaicDataset is edited through its catalog.
     */
    @Override
    public boolean deleteData(String datasetId, String objectId, Boolean updateRenderIndex) {
        Assert.notNull(datasetId, "数据集id不能为空！");
        Assert.notNull(objectId, "数据oid不能为空！");
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            IGeoDataset geoDataset = GeoDatasetUtil.openDataset(workspace,GeoDatasetType.getByValue(datasetNameInfo.getType()), datasetNameInfo.getName());
            Assert.notNull(geoDataset, datasetNameInfo.getName() + "数据集打开失败！");
            ITable table = null;
            if(geoDataset instanceof ITable){
                table = (ITable)geoDataset;
            }else if(geoDataset instanceof IMosaicDataset){
                table = (ITable)((IMosaicDataset)geoDataset).getCatalog();
            }
            if(table==null){
                throw new RuntimeException("不支持的数据集类型");
            }
            // The transaction begins only after the dataset type is resolved, so an unsupported
            // type throws with no transaction to roll back.
            workspace.beginTransaction();
            String[] ids = objectId.split(",");
            for(String id : ids){
                table.deleteRow(id);
            }
            workspace.commitTransaction();

            // The log line uses the dataset name parsed from the id rather than the opened
            // dataset's full name.
            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,String.format("删除%d条数据：%s > %s",ids.length,dataSourceDTO.getName(),datasetNameInfo.getName()));

            if (Boolean.TRUE.equals(updateRenderIndex)) {
                updateRenderIndex(datasetId);
            }



            return true;
        }catch (Exception e){
            log.error(String.format("删除数据[%s]->[%s]失败", datasetNameInfo.getName(),objectId));
            if (workspace.getInTransaction()) {
                workspace.rollbackTransaction();
            }
            throw e;
        } finally {
            workspace.close();
        }
    }
    @Override
    @SneakyThrows
    public long batchUpdateDataByFilter(DataBatchUpdateDTO dataBatchUpdateDTO) {
        Assert.notNull(dataBatchUpdateDTO.getDatasetId(), "数据集id不能为空！");
        Assert.notNull(dataBatchUpdateDTO.getUpdateField(), "更新字段不能为空！");
        Assert.notNull(dataBatchUpdateDTO.getUpdateValueScript(), "更新语句不能为空！");

        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(dataBatchUpdateDTO.getDatasetId());
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());

        QueryFilterBasicDTO checkFilter = new QueryFilterBasicDTO();
        checkFilter.setCondition(dataBatchUpdateDTO.getCondition());
        checkFilter.setFields(dataBatchUpdateDTO.getUpdateValueScript());
        GeoTableQueryCheckUtil.checkTableSingleQuery(DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), checkFilter);

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            try {
                IGeoDataset geoDataset = GeoDatasetUtil.openDataset(workspace, GeoDatasetType.getByValue(datasetNameInfo.getType()), datasetNameInfo.getName());
                Assert.notNull(geoDataset, datasetNameInfo.getName() + "数据集打开失败！");

                ITable table = null;
                if(geoDataset instanceof ITable){
                    table = (ITable)geoDataset;
                }else if(geoDataset instanceof IMosaicDataset){
                    table = (ITable)((IMosaicDataset)geoDataset).getCatalog();
                }
                if(table==null){
                    throw new RuntimeException("不支持的数据集类型");
                }
                // Example: the full name gis.roads has its dot at index 3 and becomes gis."roads";
                // a name without a dot, such as roads, becomes "roads".
                String tableFullName = "";
                int index = geoDataset.getFullName().indexOf(".");
                if(index>0){
                    String schema = table.getFullName().substring(0, index);
                    String tableName = table.getFullName().substring(index+1);
                    tableFullName = schema + ".\"" + tableName+ "\"";
                }else{
                    tableFullName = "\"" + table.getFullName()+ "\"";
                }
                // The field is looked up through the dataset's field list. If it has a physical
                // name, that name is used in double quotes, as with the oid field in update.
                IField updateField = table.getFields().findField(dataBatchUpdateDTO.getUpdateField());
                Assert.notNull(updateField, dataBatchUpdateDTO.getUpdateField() + " 更新字段不存在！");
                String updateFieldName = updateField.getName();
                if(StringUtil.isNotEmpty(updateField.getPhysicalName())){
                    updateFieldName = "\"" + updateField.getPhysicalName()+ "\"";
                }


                // SpatailQueryUtil.buildFilter, also used by deleteDataByFilter, turns the request
                // into a SpatialQueryFilter. The workspace, cast to JdbcWorkspace, renders that
                // filter as where-clause text.
                SpatialQueryFilter queryFilter = SpatailQueryUtil.buildFilter(dataBatchUpdateDTO,table);

                String whereClause = ((JdbcWorkspace)workspace).getWhereClause(table,queryFilter);

                // Example: UPDATE gis."roads" SET "width"=width*2 followed by the where-clause
                // text exactly as returned. When that text is empty, the statement has no clause
                // and applies to every row.
                String updateSQL = String.format("UPDATE %s SET %s=%s %s",tableFullName, updateFieldName, dataBatchUpdateDTO.getUpdateValueScript(),StringUtil.isEmpty(whereClause)?"":whereClause);
                int count = workspace.excuteSql(updateSQL);
                // Nothing is logged and no render refresh happens when no row changed.
                if (count > 0) {
                    sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("修改%d条数据：%s > %s", count, dataSourceDTO.getName(), datasetNameInfo.getName()));
                    if (Boolean.TRUE.equals(dataBatchUpdateDTO.getUpdateRenderIndex())) {
                        updateRenderIndex(dataBatchUpdateDTO.getDatasetId());
                    }
                }
                return count;
            }catch (Exception e){
                log.error(String.format("删除数据[%s]->[%s]失败", datasetNameInfo.getName(),dataBatchUpdateDTO));
                throw new RuntimeException(String.format("删除数据[%s]->[%s]失败", datasetNameInfo.getName(),dataBatchUpdateDTO),e);
            }
        }finally {
            workspace.close();
        }
    }

    /**
     * Deletes every row matched by the request's filter through table.deleteRow(filter) and
     * returns the count it reports. Only the condition is checked by GeoTableQueryCheckUtil,
     * before the workspace opens. No explicit transaction is begun here, and a MosaicDataset is
     * again edited through its catalog.
     */
    @Override
    @SneakyThrows
    public long deleteDataByFilter(DataBatchDeleteDTO dataBatchDeleteDTO) {
        Assert.notNull(dataBatchDeleteDTO.getDatasetId(), "数据集id不能为空！");

        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(dataBatchDeleteDTO.getDatasetId());
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());

        QueryFilterBasicDTO checkFilter = new QueryFilterBasicDTO();
        checkFilter.setCondition(dataBatchDeleteDTO.getCondition());
        GeoTableQueryCheckUtil.checkTableSingleQuery(DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), checkFilter);

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            try {
                IGeoDataset geoDataset = GeoDatasetUtil.openDataset(workspace, GeoDatasetType.getByValue(datasetNameInfo.getType()), datasetNameInfo.getName());
                Assert.notNull(geoDataset, datasetNameInfo.getName() + "数据集打开失败！");

                ITable table = null;
                if(geoDataset instanceof ITable){
                    table = (ITable)geoDataset;
                }else if(geoDataset instanceof IMosaicDataset){
                    table = (ITable)((IMosaicDataset)geoDataset).getCatalog();
                }
                if(table==null){
                    throw new RuntimeException("不支持的数据集类型");
                }

                SpatialQueryFilter queryFilter = SpatailQueryUtil.buildFilter(dataBatchDeleteDTO,table);
                long count = table.deleteRow(queryFilter);
                // As with the filtered update, the log and render refresh happen only when at
                // least one row was removed.
                if(count>0){
                    sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,String.format("删除%d条数据：%s > %s",count,dataSourceDTO.getName(),datasetNameInfo.getName()));
                    if (Boolean.TRUE.equals(dataBatchDeleteDTO.getUpdateRenderIndex())) {
                        updateRenderIndex(dataBatchDeleteDTO.getDatasetId());
                    }
                }
                return count;
            }catch (Exception e){
                // Errors are logged together with the request and rethrown unchanged.
                log.error(String.format("删除数据[%s]->[%s]失败", datasetNameInfo.getName(),dataBatchDeleteDTO.toString()));
                throw e;
            }
        }finally {
            workspace.close();
        }
    }

    /**
     * Rebuilds the cache of the map service that renders the dataset. This happens only when
     * render settings exist for it, are marked as created and name a server. Every exception is
     * logged and swallowed, so a failed refresh never fails or undoes an edit that has already
     * been written.
     */
    private void updateRenderIndex(String datasetId) {
        try {
            DatasetRenderDTO datasetRenderDTO = dataSourceManager.getDatasetRender(datasetId);
            if (datasetRenderDTO != null) {
                if (Boolean.TRUE.equals(datasetRenderDTO.getIsCreate())) {
                    // A blank server key means there is no published service to refresh, so the
                    // method returns quietly.
                    if (StringUtil.isEmptyOrWhiteSpace(datasetRenderDTO.getServerKey())) {
                        return;
                    }
                    DataSourceDTO serverSourceDTO = dataSourceManager.getDataSourceDetail(datasetRenderDTO.getServerKey());
                    IGeoServer geoServer = geoServerEngineService.getGeoServer(serverSourceDTO);
                    // The service is looked up by its stored type and name; when none is found,
                    // only an error is logged and no cache is rebuilt.
                    IGeoService geoService = geoServer.getService(ServiceType.getByValue(datasetRenderDTO.getServiceType()), datasetRenderDTO.getServiceName());
                    if (geoService != null) {
                        geoServer.reCreateCache(geoService);
                    } else {
                        log.error(datasetRenderDTO.getServiceName() + "渲染索引不存在");
                    }
                }
            }
        }catch (Exception e){
            log.error("更新索引异常",e);
        }
    }

}
