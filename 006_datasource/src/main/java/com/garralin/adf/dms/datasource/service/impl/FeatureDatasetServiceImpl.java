/*
 * Creates and edits feature datasets in the geodatabase that a data source key points to, and
 * writes each change to the system log. Creation opens the target workspace and makes an empty
 * feature dataset with the requested spatial reference. It then fills it with feature classes,
 * built either from a stored geo template or from the feature classes of a template file opened as
 * a second workspace. Both paths save the optional data phase for each created dataset and publish
 * a DatasetCreateEvent. Editing reopens a dataset by its id and updates its alias, its data phase
 * and the aliases of its sub-datasets. Each workspace is closed in a finally block, so the
 * feature-class builders run only while the target workspace is still open.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.NameMapping;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDTO;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDatasetDTO;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateFieldDTO;
import com.garralin.adf.dms.config.service.GeoTemplateService;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.create.FeatureDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.event.DatasetCreateEvent;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FeatureDatasetService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 要素数据集服务管理
 */
@Service
public class FeatureDatasetServiceImpl implements FeatureDatasetService {
    private final static Logger log = LoggerFactory.getLogger(FeatureDatasetServiceImpl.class);

    /**
     * Holds the data phase recorded against each dataset id, for both the new feature dataset and
     * every feature class created inside it.
     */
    @Resource
    private DataSourceManager dataSourceManager;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private SysLogService sysLogService;

    @Resource
    private GeoTemplateService geoTemplateService;

    @Resource
    private FileStorageService fileStorageService;

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Returns the id of the new feature dataset, derived from the data source key and the created
     * dataset. An existing name, a failed connection or a failed creation throws before any
     * feature class is built.
     */
    @Override
    public String createFeatureDataset(FeatureDatasetCreateDTO featureDatasetCreateDTO) {
        String dsKey = featureDatasetCreateDTO.getDsKey();
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dsKey);
        // 打开地理数据库
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace, "数据源连接失败！");
        try {
            // Only the name is trimmed, and the schema is prefixed when it is not blank: name "
            // roads " with schema "gis" gives "gis.roads", while a blank schema leaves "roads".
            String newDatasetName = featureDatasetCreateDTO.getName().trim();
            if (!StringUtil.isEmptyOrWhiteSpace(featureDatasetCreateDTO.getSchemaName())) {
                newDatasetName = featureDatasetCreateDTO.getSchemaName() + "." + newDatasetName;
            }
            // The existence check uses the full schema-qualified name, so the same table name
            // under another schema does not collide.
            if (featureWorkspace.datasetExist(newDatasetName)) {
                throw new RuntimeException(newDatasetName + " 已存在！");
            }
            // 创建要素数据集
            ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(featureDatasetCreateDTO.getSrid());
            IFeatureDataset featureDataset = featureWorkspace.createFeatureDataset(newDatasetName, spatialReferenceSystem);
            Assert.notNull(featureDataset, newDatasetName + " 要素数据集创建失败！");
            // 修改别名
            if (StringUtil.isNotEmpty(featureDatasetCreateDTO.getAliasName()) &&
                    !featureDatasetCreateDTO.getAliasName().equals(featureDatasetCreateDTO.getName())) {
                featureDataset.alterAliasName(featureDatasetCreateDTO.getAliasName());
            }
            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("创建%s：%s > %s", featureDataset.getType().getDesc(), dataSourceDTO.getName(), featureDataset.getFullName()));

            // 数据项
            String datasetId = GeoDatasetUtil.getGeoDatasetId(dsKey, featureDataset);
            // The data phase is optional; when it is empty, no phase is saved for the dataset or
            // for any of its feature classes.
            String dataPhase = featureDatasetCreateDTO.getDataPhase();
            if (StringUtil.isNotEmpty(dataPhase)) {
                // 保存数据项
                dataSourceManager.saveDatasetDataPhase(datasetId, dataPhase);
            }

            // A non-blank template id selects the stored-template branch; otherwise the feature
            // classes come from the template file path.
            if (!StringUtil.isEmptyOrWhiteSpace(featureDatasetCreateDTO.getGeoTemplateId())) {
                // 基于模板创建
                GeoTemplateDTO geoTemplate = geoTemplateService.getGeoTemplate(featureDatasetCreateDTO.getGeoTemplateId(), null);
                // Each requested mapping is matched case-insensitively against the template
                // dataset names. Missing or unsupported layers are logged and skipped rather than
                // thrown, so the call can still succeed with fewer feature classes than were
                // requested.
                for (NameMapping nameMapping : featureDatasetCreateDTO.getFeatureClassNameList()) {
                    GeoTemplateDatasetDTO datasetDTO = ListUtil.find(geoTemplate.getDatasets(),
                            d -> d.getName().equalsIgnoreCase(nameMapping.getSrcName()));
                    if (datasetDTO != null) {
                        // Only point, polyline and polygon template layers are built; a null type
                        // or any other type is logged as unsupported.
                        if (datasetDTO.getType() == null || !(datasetDTO.getType() == FeatureType.Point.getValue()
                                || datasetDTO.getType() == FeatureType.Polyline.getValue()
                                || datasetDTO.getType() == FeatureType.Polygon.getValue())) {
                            log.error(datasetDTO.getType() + " 模板图层类型不支持");
                        } else {
                            // 创建要素类
                            IFeatureClass featureClass = createFeatureClass(datasetDTO, nameMapping.getTargetName().trim(), featureDataset);
                            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("创建%s：%s > %s", featureClass.getType().getDesc(), dataSourceDTO.getName(), featureClass.getFullName()));
                            if (StringUtil.isNotEmpty(dataPhase)) {
                                String id = GeoDatasetUtil.getGeoDatasetId(dsKey, featureClass);
                                // 保存数据项
                                dataSourceManager.saveDatasetDataPhase(id, dataPhase);
                            }
                        }
                    } else {
                        log.error(nameMapping.getSrcName() + " 模板图层不存在！");
                    }
                }

                // The event carries the feature dataset id, not the ids of its feature classes,
                // and it is published only after the whole mapping list has been processed.
                applicationEventPublisher.publishEvent(new DatasetCreateEvent(this, datasetId));
                return datasetId;
            } else {
                // 基于文件创建
                String templateFile = featureDatasetCreateDTO.getTemplateFile();
                // 模板数据源
                DataSourceDTO fileDataSource = fileStorageService.getFileDataSourceByFilePath(templateFile);
                // The template file is opened as its own workspace through the file data source.
                // Its finally block closes it before the outer block closes the target workspace.
                IFeatureWorkspace srcWorkspace = GeoDatabaseUtil.openFileGeoDatabase(fileDataSource, templateFile);
                Assert.notNull(srcWorkspace, "模板数据打开失败！");
                try {
                    // 创建要素类
                    List<IGeoDataset> srcDatasetList = srcWorkspace.getDatasets(GeoDatasetType.FeatureClass);
                    // Here the loop runs over the source feature classes, and names are matched
                    // case-sensitively, unlike the template branch. Source classes without a
                    // mapping are ignored, and mappings with no matching source class are silently
                    // dropped.
                    for (IGeoDataset dataset : srcDatasetList) {
                        NameMapping nameMapping = ListUtil.find(featureDatasetCreateDTO.getFeatureClassNameList(),
                                nm -> dataset.getName().equals(nm.getSrcName()));
                        if (nameMapping != null) {
                            // The cast depends on getDatasets(GeoDatasetType.FeatureClass)
                            // returning only feature classes.
                            IFeatureClass featureClass = createFeatureClass((IFeatureClass) dataset, nameMapping.getTargetName().trim(), featureDataset);
                            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("创建%s：%s > %s", featureClass.getType().getDesc(), dataSourceDTO.getName(), featureClass.getFullName()));

                            // 数据项
                            if (StringUtil.isNotEmpty(dataPhase)) {
                                String id = GeoDatasetUtil.getGeoDatasetId(dsKey, featureClass);
                                // 保存数据项
                                dataSourceManager.saveDatasetDataPhase(id, dataPhase);
                            }
                        }
                    }

                    applicationEventPublisher.publishEvent(new DatasetCreateEvent(this, datasetId));
                    return datasetId;
                } finally {
                    srcWorkspace.close();
                }
            }
        } finally {
            featureWorkspace.close();
        }
    }

    /**
     * Copies the source schema into a new feature class under the target dataset. It clones every
     * source field; the shape field takes the source shape-field name, the target dataset's
     * spatial reference and XY coordinates. Of any fields sharing a name, only the first is kept.
     * It then adds f_frame (string, length 60) and f_importtime (date-time) unless they already
     * exist, creates the class with the source feature type and subtype field, and builds a
     * spatial index. A null result throws.
     */
    private IFeatureClass createFeatureClass(IFeatureClass srcFeatClass, String name, IFeatureDataset targetFeatureDataset) {
        String shapeFieldName = srcFeatClass.getShapeFieldName();
        // 构建字段
        IFields newFileds = new Fields();
        for (int i = 0; i < srcFeatClass.getFields().getFieldCount(); i++) {
            // Cloning keeps the shape-field changes below from touching the source feature class.
            IField tempField = srcFeatClass.getFields().getField(i).clone();
            // 重设几何字段
            if (tempField.getFieldType() == com.garralin.adf.gis.geodb.field.FieldType.Shape) {
                tempField.setName(shapeFieldName);
                ((GeometryField) tempField).setSpatialReferenceSystem(targetFeatureDataset.getSpatialReferenceSystem());
                ((GeometryField) tempField).setCoordinateType(CoordinateType.XY);
            }
            if (newFileds.findFieldIndex(tempField.getName()) < 0) {
                newFileds.addField(tempField);
            }
        }
        // 添加分幅名称字段
        if (newFileds.findFieldIndex("f_frame") < 0) {
            newFileds.addField(new Field("f_frame", "分幅名称", com.garralin.adf.gis.geodb.field.FieldType.String, 60));
        }
        // 添加数据集创建时间字段：数据入库时间
        if (newFileds.findFieldIndex("f_importtime") < 0) {
            newFileds.addField(new Field("f_importtime", "入库时间", com.garralin.adf.gis.geodb.field.FieldType.DateTime));
        }

        // 创建FeatureClass
        IFeatureClass featureClass = targetFeatureDataset.createFeatureClass(name, newFileds,
                srcFeatClass.getFeatureType(), shapeFieldName, srcFeatClass.getSubTypeFieldName());
        if (featureClass != null) {
            // 创建空间索引
            featureClass.createSpatialIndex();
        } else {
            throw new RuntimeException(name + " 要素类创建失败");
        }
        return featureClass;
    }

    /**
     * Builds a feature class from a template layer. Template shape and OID fields are dropped, and
     * duplicate names keep the first field. The service then appends its own OID field and shape
     * field. The OID name is suffixed repeatedly until it is free: if "objectid" and "objectid_1"
     * are taken, it becomes "objectid_1_1". The extra fields, the spatial index and the null check
     * follow the same rules as the copy from a source class.
     */
    private IFeatureClass createFeatureClass(GeoTemplateDatasetDTO datasetDTO, String name, IFeatureDataset targetFeatureDataset) {
        String shapeFieldName = "shape";
        // ObjectId字段名称
        String objectIdFieldName = "objectid";

        // 构建字段
        IFields newFields = new Fields();
        // 模板中的字段
        for (GeoTemplateFieldDTO templateField : datasetDTO.getFields()) {
            IField tempField = FieldUtil.convertField(templateField);
            // Excluding template geometry and id fields ensures the class gets exactly one of
            // each, both added below with known names.
            if (tempField.getFieldType() != com.garralin.adf.gis.geodb.field.FieldType.Shape &&
                    tempField.getFieldType() != com.garralin.adf.gis.geodb.field.FieldType.OID) {
                // 不允许重名
                if (newFields.findFieldIndex(tempField.getName()) < 0) {
                    newFields.addField(tempField);
                }
            }
        }
        // 避免与已有字段名称相同
        while (newFields.findFieldIndex(objectIdFieldName) >= 0)
            objectIdFieldName += "_1";
        // 添加OID字段
        newFields.addField(FieldUtil.buildObjectIdField(objectIdFieldName, "ObjectID"));

        // 几何字段
        if (newFields.findFieldIndex(shapeFieldName) >= 0)
            shapeFieldName += "_1";
        // Unlike the OID name, "shape" is suffixed only once, becoming "shape_1" when a template
        // field already uses "shape". The geometry type comes from convertFeatureType and the SRID
        // from the target feature dataset.
        IField shapeField = FieldUtil.buildShapeField(shapeFieldName, "Shape",
                convertFeatureType(FeatureType.getByValue(datasetDTO.getType())),
                targetFeatureDataset.getSpatialReferenceSystem().getSrid());
        ((GeometryField) shapeField).setCoordinateType(CoordinateType.XY);
        newFields.addField(shapeField);

        // 添加分幅名称字段
        if (newFields.findFieldIndex("f_frame") < 0) {
            newFields.addField(new Field("f_frame", "分幅名称", com.garralin.adf.gis.geodb.field.FieldType.String, 60));
        }
        // 添加数据集创建时间字段：数据入库时间
        if (newFields.findFieldIndex("f_importtime") < 0) {
            newFields.addField(new Field("f_importtime", "入库时间", com.garralin.adf.gis.geodb.field.FieldType.DateTime));
        }

        // 创建FeatureClass
        IFeatureClass featureClass = targetFeatureDataset.createFeatureClass(
                name,
                newFields,
                FeatureType.getByValue(datasetDTO.getType()),
                shapeFieldName,
                "");
        if (featureClass != null) {
            // 创建空间索引
            featureClass.createSpatialIndex();
            // 修改别名
            if (!StringUtil.isEmptyOrWhiteSpace(datasetDTO.getAliasName()) &&
                    !datasetDTO.getAliasName().equals(featureClass.getName())) {
                // The alias is applied only when it is non-blank and differs from the created
                // class name.
                featureClass.alterAliasName(datasetDTO.getAliasName());
            }
        } else {
            throw new RuntimeException(name + " 要素类创建失败");
        }
        return featureClass;
    }

    /**
     * The id is decoded into a data source key, a dataset type and a dataset name. Only feature
     * datasets and group datasets are opened; any other type leaves the dataset null, and the
     * assertion then fails.
     */
    @Override
    public void updateFeatureDataset(FeatureDatasetEditDTO featureDatasetEditDTO) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(featureDatasetEditDTO.getId());
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        // 打开地理数据库
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace, "数据源连接失败！");
        try {
            IGeoDataset featureDataset = null;
            if (datasetNameInfo.getType() == DatasetTypeEnum.FeatureDataset.getValue()){
                featureDataset = featureWorkspace.openFeatureDataset(datasetNameInfo.getName());
            } else if (datasetNameInfo.getType() == DatasetTypeEnum.GroupDataset.getValue())  {
                featureDataset = featureWorkspace.openGroupDataset(datasetNameInfo.getName());
            }


            Assert.notNull(featureDataset, datasetNameInfo.getName() + " 打开失败");

            // 修改别名
            if (!StringUtil.equals(featureDataset.getAliasName(), featureDatasetEditDTO.getAliasName())) {
                // The alias change goes through geoDatabaseService together with the dataset id.
                // It runs only when StringUtil.equals reports the stored and requested aliases as
                // different.
                geoDatabaseService.updateDatasetAliasName(featureDatasetEditDTO.getId(), featureDataset, featureDatasetEditDTO.getAliasName());
            }

            // 保存数据项
            dataSourceManager.saveDatasetDataPhase(featureDatasetEditDTO.getId(), featureDatasetEditDTO.getDataPhase());

            // 修改子数据集别名
            if (featureDatasetEditDTO.getFeatureClassAliasNameList() != null) {
                // Sub-datasets are matched to mappings by name, ignoring case. An alias is changed
                // only when it differs ignoring case, so a change in letter case alone is not
                // applied. A null mapping list skips this step entirely.
                for (IGeoDataset subset : featureDataset.getSubsets()) {
                    NameMapping nameMapping = ListUtil.find(featureDatasetEditDTO.getFeatureClassAliasNameList(),
                            n -> n.getSrcName().equalsIgnoreCase(subset.getName()));
                    if (nameMapping != null && !subset.getAliasName().equalsIgnoreCase(nameMapping.getTargetName())) {
                        String subsetId = GeoDatasetUtil.getGeoDatasetId(dataSourceDTO.getKey(), subset);
                        geoDatabaseService.updateDatasetAliasName(subsetId, subset, nameMapping.getTargetName());
                        sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("修改%s别名：%s > %s", subset.getType().getDesc(), dataSourceDTO.getName(), subset.getFullName()));
                    }
                }
            }
            // This summary entry is written on every successful edit, even when nothing actually
            // changed.
            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("修改%s：%s > %s", featureDataset.getType().getDesc(), dataSourceDTO.getName(), featureDataset.getFullName()));
        } finally {
            featureWorkspace.close();
        }
    }

    /**
     * Point and Polyline map directly. Every other feature type, including Polygon, becomes
     * MultiPolygon.
     */
    private GeometryType convertFeatureType(FeatureType featureType) {
        switch (featureType) {
            case Point:
                return GeometryType.Point;
            case Polyline:
                return GeometryType.Polyline;
        }
        return GeometryType.MultiPolygon;
    }

}
