/*
 * Creates and edits feature classes in a geodatabase picked by a data source key, and builds or
 * drops their spatial indexes. Each public method resolves the data source detail through
 * geoDatabaseService, opens a feature workspace from it and asserts the workspace is non-null. It
 * then does its work inside a try block, writes an operation log through sysLogService, and closes
 * the workspace in finally. Creation also saves an optional data phase through dataSourceManager,
 * publishes a DatasetCreateEvent and returns the new dataset id.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.create.FeatureClassCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureClassEditDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.event.DatasetCreateEvent;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FeatureClassService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class FeatureClassServiceImpl implements FeatureClassService {

    @Resource
    private DataSourceManager dataSourceManager;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private SysLogService sysLogService;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Builds the field list, creates the feature class at the workspace root or inside a parent
     * feature dataset, then adds a spatial index, alias, data phase, log and event; returns the id
     * built from dsKey and the created class.
     */
    @Override
    public String createFeatureClass(FeatureClassCreateDTO featureClassCreateDTO) {
        String dsKey = featureClassCreateDTO.getDsKey();
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dsKey);
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace, "数据源连接失败！");
        try {
            String newDatasetName = featureClassCreateDTO.getName();
            // A non-blank schema qualifies the name, e.g. schema "gis" and name "roads" give
            // "gis.roads"; a blank or whitespace-only schema leaves the plain name, and the
            // existence check below uses the same qualified name.
            if (!StringUtil.isEmptyOrWhiteSpace(featureClassCreateDTO.getSchemaName())) {
                newDatasetName = featureClassCreateDTO.getSchemaName() + "." + featureClassCreateDTO.getName();
            }
            if (featureWorkspace.datasetExist(newDatasetName)) {
                throw new RuntimeException(newDatasetName + " 已存在！");
            }

            // Assert.notNull throws IllegalArgumentException, so a null field list aborts before
            // anything is created, while an empty list yields a class with only the object id and
            // shape fields.
            Assert.notNull(featureClassCreateDTO.getFields(), "字段不能未空");

            FeatureType featureType = FeatureType.getByValue(featureClassCreateDTO.getFeatureType());
            IFields fields = new Fields();
            // The object id and shape fields are always added first. Any DTO entries of type OID
            // or Shape only rename and re-alias these two, so the class never gets a second one.
            IField oidField = FieldUtil.buildObjectIdField("objectid", "ObjectID");
            IField shapeField = FieldUtil.buildShapeField("shape", "Shape", convertFeatureType(featureType), featureClassCreateDTO.getSrid());
            fields.addField(oidField);
            fields.addField(shapeField);
            for (FieldDTO fieldDTO : featureClassCreateDTO.getFields()) {
                if (fieldDTO.getFieldType() == FieldType.OID.getValue()) {
                    oidField.setName(fieldDTO.getName());
                    oidField.setAliasName(fieldDTO.getAliasName());
                } else if (fieldDTO.getFieldType() == FieldType.Shape.getValue()) {
                    shapeField.setName(fieldDTO.getName());
                    shapeField.setAliasName(fieldDTO.getAliasName());
                } else {
                    // Other fields are added only if their name is not already in the list, so for
                    // repeated names the first entry wins.
                    if (!fields.contains(fieldDTO.getName())) {
                        fields.addField(FieldUtil.convertField(fieldDTO));
                    }
                }
            }

            IFeatureClass featureClass;
            // An empty parentId creates the class at the workspace root. Otherwise the parent id
            // is parsed into a dataset name and the class is created inside that feature dataset,
            // which must open or the call fails.
            if (StringUtil.isEmpty(featureClassCreateDTO.getParentId())) {
                // The shape field name is read after the loop, so a rename from a Shape-typed DTO
                // entry is what gets passed here.
                featureClass = featureWorkspace.createFeatureClass(newDatasetName, fields, featureType, shapeField.getName(), "");
            } else {
                //打开父节点
                DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(featureClassCreateDTO.getParentId());
                IFeatureDataset parentFeatureDataset = featureWorkspace.openFeatureDataset(datasetNameInfo.getName());
                if (parentFeatureDataset == null) {
                    throw new RuntimeException(datasetNameInfo.getName() + " 要素数据集打开失败");
                }
                featureClass = parentFeatureDataset.createFeatureClass(newDatasetName, fields, featureType, shapeField.getName(), "");
            }

            if (featureClass == null) {
                throw new RuntimeException("要素类创建失败");
            }
            // The spatial index is built right after creation, before alias, data phase and
            // logging.
            featureClass.createSpatialIndex();

            if (StringUtil.isNotEmpty(featureClassCreateDTO.getAliasName())) {
                // The alias is applied only when it is non-empty and differs from the name;
                // otherwise the class keeps its default alias.
                if (!featureClassCreateDTO.getAliasName().equals(featureClassCreateDTO.getName())) {
                    featureClass.alterAliasName(featureClassCreateDTO.getAliasName());
                }
            }

            // This id keys the saved data phase, the published event and the return value.
            String id = GeoDatasetUtil.getGeoDatasetId(dsKey, featureClass);
            // 保存数据层次
            if(StringUtil.isNotEmpty(featureClassCreateDTO.getDataPhase())){
                dataSourceManager.saveDatasetDataPhase(id, featureClassCreateDTO.getDataPhase());
            }

            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("创建%s：%s > %s", featureClass.getType().getDesc(), dataSourceDTO.getName(), featureClass.getFullName()));

            //发事件
            applicationEventPublisher.publishEvent(new DatasetCreateEvent(this, id));

            return id;
        }finally {
            // Runs on success and on any thrown exception; because the workspace is opened before
            // the try, a failed open hits the assert without reaching this close.
            featureWorkspace.close();
        }
    }

    /**
     * Applies alias, data phase, shape field name, extent and field changes to an existing feature
     * class named by its dataset id, then logs the edit.
     */
    @Override
    public void updateFeatureClass(FeatureClassEditDTO featureClassEditDTO) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(featureClassEditDTO.getId());
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace, "数据源连接失败！");
        try {
            IFeatureClass featureClass = featureWorkspace.openFeatureClass(datasetNameInfo.getName());
            Assert.notNull(featureClass, datasetNameInfo.getName() + " 打开失败");

            if (!StringUtil.equals(featureClass.getAliasName(), featureClassEditDTO.getAliasName())) {
                // The rename is delegated to geoDatabaseService together with the dataset id, and
                // only when the alias actually changed.
                geoDatabaseService.updateDatasetAliasName(featureClassEditDTO.getId(), featureClass, featureClassEditDTO.getAliasName());
            }
            //更新数据阶段
            dataSourceManager.saveDatasetDataPhase(featureClassEditDTO.getId(), featureClassEditDTO.getDataPhase());
            //更改shape字段名称
            if (!StringUtil.isEmptyOrWhiteSpace(featureClassEditDTO.getShapeField())
                    && !StringUtil.equals(featureClass.getShapeFieldName(), featureClassEditDTO.getShapeField())) {
                // The comparison uses the untrimmed value but the rename uses the trimmed one,
                // e.g. current "geom" and requested " geom " differ, so changeShapeField("geom")
                // is still called.
                featureClass.changeShapeField(featureClassEditDTO.getShapeField().trim());
            }

            IEnvelope envelope = GeoDatasetUtil.toEnvelope(featureClassEditDTO.getExtent());
            // A null envelope from toEnvelope leaves the extent untouched.
            if (envelope != null) {
                //更改范围，JDBC工作空间仅在使用元数据表时更改
                if(featureWorkspace instanceof JdbcWorkspace) {
                    if (((JdbcWorkspace)featureWorkspace).getUseMetaTable()) {
                        featureClass.changeExtent(envelope);
                    }
                }  else {
                    featureClass.changeExtent(envelope);
                }

            }

            //字段更新
            if (featureClassEditDTO.getFields() != null) {
                // A null list skips field updates entirely, while an empty list is still handed to
                // updateDatasetFields.
                geoDatabaseService.updateDatasetFields(featureClass, featureClassEditDTO.getFields(), dataSourceDTO);
            }

            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("修改%s：%s > %s", featureClass.getType().getDesc(), dataSourceDTO.getName(), featureClass.getFullName()));
        }finally {
            featureWorkspace.close();
        }
    }

    /**
     * Opens the feature class named by the dataset id, builds its spatial index and logs the
     * action; an unopenable class fails the assert before any index work.
     */
    @Override
    public void createSpatialIndex(String datasetId) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace, "数据源连接失败！");
        try {
            IFeatureClass featureClass = featureWorkspace.openFeatureClass(datasetNameInfo.getName());
            Assert.notNull(featureClass, datasetNameInfo.getName() + " 打开失败");

            featureClass.createSpatialIndex();

            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("创建%s空间索引：%s > %s", featureClass.getType().getDesc(), dataSourceDTO.getName(), featureClass.getFullName()));
        }finally {
            featureWorkspace.close();
        }
    }

    /**
     * Same flow as createSpatialIndex but deletes the spatial index, with a matching log entry.
     */
    @Override
    public void dropSpatialIndex(String datasetId) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace, "数据源连接失败！");
        try {
            IFeatureClass featureClass = featureWorkspace.openFeatureClass(datasetNameInfo.getName());
            Assert.notNull(featureClass, datasetNameInfo.getName() + " 打开失败");

            featureClass.deleteSpatialIndex();

            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("删除%s空间索引：%s > %s", featureClass.getType().getDesc(), dataSourceDTO.getName(), featureClass.getFullName()));
        }finally {
            featureWorkspace.close();
        }
    }

    /**
     * Maps the feature type to the shape field's geometry type: Point and Polyline map directly,
     * and every other feature type falls to MultiPolygon. A null feature type throws
     * NullPointerException at the enum switch.
     */
    private GeometryType convertFeatureType(FeatureType featureType) {
        switch (featureType) {
            case Point:
                return GeometryType.Point;
            case Polyline:
                return GeometryType.Polyline;
            default:
                return GeometryType.MultiPolygon;
        }
    }
}
