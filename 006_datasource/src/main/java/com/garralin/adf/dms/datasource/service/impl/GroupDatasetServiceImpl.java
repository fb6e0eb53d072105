/*
 * Creates a group dataset in a target geodatabase and fills it with feature classes and tables. It
 * either builds them from a geo template or copies their field layouts from file geodatabases.
 * createGroupDataset opens the target workspace, rejects an existing name, creates and logs the
 * group, and may save metadata. It then hands off to createByGeoTemplate and returns early, or
 * copies schemas through createFeatureClass and createTable. Both copy helpers and the template
 * feature-class path append shared system fields through addSystemFields. Every opened workspace
 * is closed in a finally block, and a DatasetCreateEvent carrying the group's id is published on
 * success.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDTO;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDatasetDTO;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateFieldDTO;
import com.garralin.adf.dms.config.service.GeoTemplateService;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.create.GroupDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.GroupFeatureClassCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.GroupTableCreateDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.event.DatasetCreateEvent;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GroupDatasetService;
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
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IGroupDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class GroupDatasetServiceImpl implements GroupDatasetService {
    private static final Logger log = LoggerFactory.getLogger(GroupDatasetServiceImpl.class);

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

    /**
     * Used to publish a DatasetCreateEvent with the new group id on both successful exits of
     * createGroupDataset.
     */
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    /**
     * Returns the group dataset id that GeoDatasetUtil builds from the data-source key and the new
     * group. When geoTemplateId is set, the feature class and table lists name template datasets
     * rather than source-file datasets. The method removes nothing it already created if a later
     * step throws, so a failure can leave a partly filled group.
     */
    @Override
    public String createGroupDataset(GroupDatasetCreateDTO groupDatasetCreateDTO) {
        String dsKey = groupDatasetCreateDTO.getDsKey();
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dsKey);
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        // Spring's Assert throws IllegalArgumentException on a null workspace. This happens before
        // the try block, so close is never called on null.
        Assert.notNull(featureWorkspace, "数据源连接失败！");
        try {
            String newDatasetName = groupDatasetCreateDTO.getName();
            // The existence check uses the schema-qualified name, e.g. schema "gis" and name
            // "roads" give "gis.roads". The create call below is passed the bare name and alias.
            if (!StringUtil.isEmptyOrWhiteSpace(groupDatasetCreateDTO.getSchemaName())) {
                newDatasetName = groupDatasetCreateDTO.getSchemaName() + "." + groupDatasetCreateDTO.getName();
            }
            if (featureWorkspace.datasetExist(newDatasetName)) {
                throw new RuntimeException(newDatasetName + " 已存在！");
            }
            // The alias falls back to the name only when it is null, so an empty alias is kept as
            // is.
            String aliasName = groupDatasetCreateDTO.getAliasName() == null ?
                    groupDatasetCreateDTO.getName() : groupDatasetCreateDTO.getAliasName();
            IGroupDataset groupDataset = featureWorkspace.createGroupDataset(groupDatasetCreateDTO.getName(), aliasName);
            Assert.notNull(groupDataset, "实体据集创建失败！");
            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,
                    String.format("创建%s：%s > %s", groupDataset.getType().getDesc(),
                            dataSourceDTO.getName(),
                            groupDataset.getFullName()));
            // Computed once and reused for the metadata key and for the published event.
            String datasetId = GeoDatasetUtil.getGeoDatasetId(dsKey, groupDataset);

            String dataPhase = groupDatasetCreateDTO.getDataPhase();
            // Metadata is saved when either dataPhase or typeDesc is non-empty. dataPhase is
            // stored even if empty. The detail JSON, e.g. {"typeDesc":"…"}, is only set when
            // typeDesc is given.
            if (StringUtil.isNotEmpty(dataPhase) || StringUtil.isNotEmpty(groupDatasetCreateDTO.getTypeDesc())) {
                DatasetMetaDTO datasetMetaDTO = new DatasetMetaDTO();
                datasetMetaDTO.setDataPhase(dataPhase);
                if (StringUtil.isNotEmpty(groupDatasetCreateDTO.getTypeDesc())) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("typeDesc", groupDatasetCreateDTO.getTypeDesc());
                    datasetMetaDTO.setDetail(jsonObject.toJSONString());
                }
                dataSourceManager.saveDatasetMeta(datasetId, datasetMetaDTO);
            }

            //根据模板创建
            if (StringUtil.isNotEmpty(groupDatasetCreateDTO.getGeoTemplateId())) {
                // The template path returns here with its own event publish, because returning
                // skips the copy branches and the publish at the end.
                GeoTemplateDTO geoTemplateDTO = geoTemplateService.getGeoTemplate(groupDatasetCreateDTO.getGeoTemplateId(), null);
                createByGeoTemplate(groupDatasetCreateDTO, dataSourceDTO, groupDataset, geoTemplateDTO);
                applicationEventPublisher.publishEvent(new DatasetCreateEvent(this, datasetId));
                return datasetId;
            }

            //从其他gdb文件组复制要素集
            if (groupDatasetCreateDTO.getFeatureClassList() != null) {
                // Grouping by source path opens each file geodatabase only once.
                // Collectors.groupingBy throws NullPointerException if any item has a null
                // srcPath.
                Map<String, List<GroupFeatureClassCreateDTO>> templateGroup = groupDatasetCreateDTO.getFeatureClassList()
                        .stream().collect(Collectors.groupingBy(GroupFeatureClassCreateDTO::getSrcPath));
                for (String templateFile : templateGroup.keySet()) {
                    DataSourceDTO fileDataSource = fileStorageService.getFileDataSourceByFilePath(templateFile);
                    IFeatureWorkspace srcWorkspace = GeoDatabaseUtil.openFileGeoDatabase(fileDataSource, templateFile);
                    Assert.notNull(srcWorkspace, "模板数据打开失败！");
                    try {
                        List<GroupFeatureClassCreateDTO> featureClassList = templateGroup.get(templateFile);
                        // The loop walks source datasets, not requests. A request whose srcName
                        // matches no source feature class is skipped silently. Each source yields
                        // at most one new class, so several requests naming the same source are
                        // not all created.
                        List<IGeoDataset> srcDatasetList = srcWorkspace.getDatasets(GeoDatasetType.FeatureClass);
                        for (IGeoDataset dataset : srcDatasetList) {
                            GroupFeatureClassCreateDTO item = ListUtil.find(featureClassList, f -> dataset.getName().equals(f.getSrcName()));
                            if (item != null) {
                                //根据坐标系，创建空间参照
                                ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(item.getSrid());
                                // The cast relies on getDatasets(GeoDatasetType.FeatureClass)
                                // returning feature classes.
                                IFeatureClass featureClass = createFeatureClass((IFeatureClass)dataset, item.getTargetName(),
                                        groupDataset, spatialReferenceSystem);
                                sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,
                                        String.format("创建%s：%s > %s", featureClass.getType().getDesc(),
                                                dataSourceDTO.getName(),
                                                featureClass.getFullName()));

                                // Each child dataset gets the data phase stored under its own id,
                                // separate from the group's metadata.
                                if (StringUtil.isNotEmpty(dataPhase)) {
                                    String id = GeoDatasetUtil.getGeoDatasetId(dsKey, featureClass);
                                    dataSourceManager.saveDatasetDataPhase(id, dataPhase);
                                }
                            }
                        }
                    } finally {
                        // Closes each source file even when creation or logging throws, before the
                        // next file is opened.
                        srcWorkspace.close();
                    }
                }
            }

            //从其他gdb文件组复制表格
            if (groupDatasetCreateDTO.getTableList() != null) {
                // Same grouping and matching as for feature classes, but tables carry no spatial
                // reference.
                Map<String, List<GroupTableCreateDTO>> templateGroup = groupDatasetCreateDTO.getTableList()
                        .stream().collect(Collectors.groupingBy(GroupTableCreateDTO::getSrcPath));
                for (String templateFile : templateGroup.keySet()) {
                    DataSourceDTO fileDataSource = fileStorageService.getFileDataSourceByFilePath(templateFile);
                    IFeatureWorkspace srcWorkspace = GeoDatabaseUtil.openFileGeoDatabase(fileDataSource, templateFile);
                    Assert.notNull(srcWorkspace, "模板数据打开失败！");
                    try {
                        List<GroupTableCreateDTO> tableList = templateGroup.get(templateFile);
                        List<IGeoDataset> srcDatasetList = srcWorkspace.getDatasets(GeoDatasetType.Table);
                        for (IGeoDataset dataset : srcDatasetList) {
                            GroupTableCreateDTO item = ListUtil.find(tableList, f -> dataset.getName().equals(f.getSrcName()));
                            if (item != null) {
                                ITable table = createTable((ITable)dataset, item.getTargetName(), groupDataset);
                                sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,
                                        String.format("创建%s：%s > %s", table.getType().getDesc(),
                                                dataSourceDTO.getName(),
                                                table.getFullName()));

                                if (StringUtil.isNotEmpty(dataPhase)) {
                                    String id = GeoDatasetUtil.getGeoDatasetId(dsKey, table);
                                    dataSourceManager.saveDatasetDataPhase(id, dataPhase);
                                }
                            }
                        }
                    } finally {
                        srcWorkspace.close();
                    }
                }
            }

            // Reached only on the non-template path. When both lists are null, this publishes the
            // event for an empty group.
            applicationEventPublisher.publishEvent(new DatasetCreateEvent(this, datasetId));
            return datasetId;
        } finally {
            // Closes the target workspace on every exit, including the template early return and
            // any exception.
            featureWorkspace.close();
        }
    }

    /**
     * Builds the new field list from the source class's fields in order, keeping the first field
     * of each name. The geometry field gets the requested spatial reference and is forced to XY
     * coordinates. System fields are then appended, and the class is created with the source's
     * feature type, shape field name and subtype field name. A spatial index is built, and a null
     * result throws RuntimeException.
     */
    private IFeatureClass createFeatureClass(IFeatureClass srcFeatClass, String name, IGroupDataset targetGroupDataset,
                                             ISpatialReferenceSystem spatialReferenceSystem) {
        String shapeFieldName = srcFeatClass.getShapeFieldName();
        IFields newFields = new Fields();
        for (int i = 0; i < srcFeatClass.getFields().getFieldCount(); i++) {
            IField tempField = srcFeatClass.getFields().getField(i).clone();
            //几何字段使用源要素类的几何字段名，并设置空间参照与XY坐标类型
            if (tempField.getFieldType() == FieldType.Shape) {
                // The rename happens before the duplicate check, so the check compares the
                // geometry field under the source's shape field name.
                tempField.setName(shapeFieldName);
                ((GeometryField) tempField).setSpatialReferenceSystem(spatialReferenceSystem);
                ((GeometryField) tempField).setCoordinateType(CoordinateType.XY);
            }
            // Duplicate names are dropped, e.g. if two source fields are named "NAME", only the
            // first is added.
            if (newFields.findFieldIndex(tempField.getName()) < 0) {
                newFields.addField(tempField);
            }
        }

        // Runs after copying, so a source f_frame or f_importtime field is kept with its own
        // definition and not replaced.
        addSystemFields(newFields);

        IFeatureClass featureClass = targetGroupDataset.createFeatureClass(
                name,
                newFields,
                srcFeatClass.getFeatureType(),
                shapeFieldName,
                srcFeatClass.getSubTypeFieldName());
        if (featureClass != null) {
            //创建空间索引
            featureClass.createSpatialIndex();
            return featureClass;
        }
        throw new RuntimeException("要素类创建失败");
    }

    /**
     * Copies the source table's fields in order, dropping later duplicates by name, then appends
     * system fields. It creates the table under the target group and throws
     * IllegalArgumentException through Assert if creation returns null.
     */
    private ITable createTable(ITable srcTable, String name, IGroupDataset targetGroupDataset) {
        IFields newFields = new Fields();
        for (int i = 0; i < srcTable.getFields().getFieldCount(); i++) {
            IField tempField = srcTable.getFields().getField(i).clone();
            if (newFields.findFieldIndex(tempField.getName()) < 0) {
                newFields.addField(tempField);
            }
        }

        addSystemFields(newFields);

        ITable table = targetGroupDataset.createTable(name, newFields);
        Assert.notNull(table, "表格创建失败！");
        return table;
    }

    /**
     * Builds each layout from a template dataset instead of a source dataset, using the fixed
     * field names "objectid" and "shape". Requests are matched to template datasets by
     * case-insensitive name, e.g. srcName "ROADS" matches template "roads". Unmatched requests
     * create nothing.
     */
    private void createByGeoTemplate(GroupDatasetCreateDTO groupDatasetCreateDTO,
                                     DataSourceDTO dataSourceDTO,
                                     IGroupDataset groupDataset,
                                     GeoTemplateDTO geoTemplate) {
        List<GeoTemplateDatasetDTO> templateDatasetDTOS = geoTemplate.getDatasets();
        //创建要素
        String shapeFieldName = "shape";
        String objectIdFieldName = "objectid";
        if (groupDatasetCreateDTO.getFeatureClassList() != null) {
            for (GroupFeatureClassCreateDTO featureClassCreateDTO : groupDatasetCreateDTO.getFeatureClassList()) {
                GeoTemplateDatasetDTO templateDatasetDTO = ListUtil.find(templateDatasetDTOS,
                        f -> featureClassCreateDTO.getSrcName().equalsIgnoreCase(f.getName()));
                if (templateDatasetDTO != null) {
                    //根据坐标系，创建空间参照
                    ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(featureClassCreateDTO.getSrid());

                    IFields newFields = new Fields();
                    // The OID field is added first, so it sits at index 0, ahead of the geometry
                    // and template fields.
                    Field fld = new Field();
                    fld.setName(objectIdFieldName);
                    fld.setAliasName(objectIdFieldName);
                    fld.setFieldType(FieldType.OID);
                    newFields.addField(fld);

                    // A template entry with no type is skipped entirely for this request, and its
                    // field list is discarded.
                    if (templateDatasetDTO.getType() == null) {
                        continue;
                    }
                    FeatureType featureType = FeatureType.getByValue(templateDatasetDTO.getType());
                    GeometryType geometryType = GeometryType.Unknown;
                    // Point maps to Point, Polyline to Polyline and Polygon to MultiPolygon.
                    // Unknown throws RuntimeException. Any other constant falls through with
                    // geometryType left as GeometryType.Unknown.
                    switch (featureType) {
                        case Point:
                            geometryType = GeometryType.Point;
                            break;
                        case Polyline:
                            geometryType = GeometryType.Polyline;
                            break;
                        case Polygon:
                            geometryType = GeometryType.MultiPolygon;
                            break;
                        case Unknown:
                            throw new RuntimeException(templateDatasetDTO.getName() + "模板图层几何类型不正确");
                    }

                    GeometryField geoField = new GeometryField();
                    geoField.setSpatialReferenceSystem(spatialReferenceSystem);
                    geoField.setName(shapeFieldName);
                    geoField.setAliasName(shapeFieldName);
                    geoField.setFieldType(FieldType.Shape);
                    geoField.setGeometryType(geometryType);
                    newFields.addField(geoField);

                    // Template fields are appended without the duplicate-name check used on the
                    // copy path.
                    for (GeoTemplateFieldDTO templateField : templateDatasetDTO.getFields()) {
                        IField sFld = FieldUtil.convertField(templateField);
                        newFields.addField(sFld);
                    }

                    addSystemFields(newFields);

                    // No subtype field is set, and the shape field name is always "shape".
                    IFeatureClass featureClass = groupDataset.createFeatureClass(featureClassCreateDTO.getTargetName(),
                            newFields,
                            featureType,
                            geoField.getName(),
                            null);
                    Assert.notNull(featureClass, "要素类创建失败！");
                    featureClass.createSpatialIndex();
                    sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,
                            String.format("创建%s：%s > %s", featureClass.getType().getDesc(),
                                    dataSourceDTO.getName(),
                                    featureClass.getFullName()));

                    if (StringUtil.isNotEmpty(groupDatasetCreateDTO.getDataPhase())) {
                        // The id is derived from the data source's own key together with the new
                        // feature class.
                        String id = GeoDatasetUtil.getGeoDatasetId(dataSourceDTO.getKey(), featureClass);
                        dataSourceManager.saveDatasetDataPhase(id, groupDatasetCreateDTO.getDataPhase());
                    }
                }
            }
        }
        // Template tables get objectid plus the template fields only. addSystemFields is not
        // called here, unlike the other three builders.
        if (groupDatasetCreateDTO.getTableList() != null) {
            for (GroupTableCreateDTO tableCreateDTO : groupDatasetCreateDTO.getTableList()) {
                GeoTemplateDatasetDTO templateDatasetDTO = ListUtil.find(templateDatasetDTOS,
                        f -> tableCreateDTO.getSrcName().equalsIgnoreCase(f.getName()));
                if (templateDatasetDTO != null) {
                    IFields newFields = new Fields();
                    Field fld = new Field();
                    fld.setName(objectIdFieldName);
                    fld.setAliasName(objectIdFieldName);
                    fld.setFieldType(FieldType.OID);
                    newFields.addField(fld);

                    for (GeoTemplateFieldDTO templateField : templateDatasetDTO.getFields()) {
                        IField sFld = FieldUtil.convertField(templateField);
                        newFields.addField(sFld);
                    }

                    ITable table = groupDataset.createTable(tableCreateDTO.getTargetName(), newFields);
                    Assert.notNull(table, "表格创建失败！");
                    sysLogService.addLog(LogEventIdConstants.Event_GeoDataset,
                            String.format("创建%s：%s > %s", table.getType().getDesc(),
                                    dataSourceDTO.getName(),
                                    table.getFullName()));

                    if (StringUtil.isNotEmpty(groupDatasetCreateDTO.getDataPhase())) {
                        String id = GeoDatasetUtil.getGeoDatasetId(dataSourceDTO.getKey(), table);
                        dataSourceManager.saveDatasetDataPhase(id, groupDatasetCreateDTO.getDataPhase());
                    }
                }
            }
        }
    }

    /**
     * Appends f_frame (a string of length 60) and then f_importtime (a DateTime), each only when
     * no field of that name exists yet, so repeat calls add nothing.
     */
    private void addSystemFields(IFields newFields) {
        if (newFields.findFieldIndex("f_frame") < 0) {
            newFields.addField(new Field("f_frame", "分幅名称", FieldType.String,60));
        }
        if (newFields.findFieldIndex("f_importtime") < 0) {
            newFields.addField(new Field("f_importtime", "入库时间", FieldType.DateTime));
        }
    }
}
