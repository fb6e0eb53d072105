/*
 * Manages geo data templates whose datasets (layers) are stored as one JSON array string on each
 * template record, and exports a template as an empty file geodatabase packed into a zip. Every
 * read goes through convert, which parses that JSON, rebuilds each dataset id as code + "_" + name
 * and sorts the datasets by name. Dataset edits load the whole template, change its list in memory
 * and write everything back through saveGeoTemplate, so each change re-serializes all datasets.
 * Template names and codes are checked for uniqueness before any insert or update.
 */
package com.garralin.adf.dms.config.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.gis.WorkspaceUtil;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dao.DmGeoTemplateDao;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDTO;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateDatasetDTO;
import com.garralin.adf.dms.config.dto.geotemplate.GeoTemplateFieldDTO;
import com.garralin.adf.dms.config.entity.DmGeoTemplate;
import com.garralin.adf.dms.config.service.GeoTemplateService;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class GeoTemplateServiceImpl implements GeoTemplateService {

    private static final Logger log = LoggerFactory.getLogger(GeoTemplateServiceImpl.class);

    @Resource
    private DmGeoTemplateDao dmGeoTemplateDao;

    @Override
    public List<GeoTemplateDTO> listTemplate(String keyword) {
        return listTemplate(keyword, null);
    }

    @Override
    public List<GeoTemplateDTO> listTemplate(String keyword, String category) {
        // The DAO gets no keyword, so every template in the category is loaded (all categories
        // when category is null) and the keyword filter runs in memory.
        List<DmGeoTemplate> list = dmGeoTemplateDao.selectAll(null, category);
        List<GeoTemplateDTO> templateDTOS = new ArrayList<>();
        for (DmGeoTemplate t : list) {
            GeoTemplateDTO templateDTO = convert(t);
            //过滤数据
            if (StringUtil.isEmptyOrWhiteSpace(keyword)) {
                templateDTOS.add(templateDTO);
            } else {
                //名称包含
                if (templateDTO.getName().contains(keyword)) {
                    templateDTOS.add(templateDTO);
                } else {
                    //图层名称或别名包含
                    List<GeoTemplateDatasetDTO> datasetList = ListUtil.findAll(templateDTO.getDatasets(), f -> {
                        //图层名包含
                        if (f.getName() != null && f.getName().contains(keyword)) {
                            return true;
                        }
                        //图层别名
                        if (f.getAliasName() != null && f.getAliasName().contains(keyword)) {
                            return true;
                        }
                        return false;
                    });
                    // A template whose name and datasets all miss the keyword is dropped. The
                    // trimmed list is set only on the returned DTO; nothing is stored.
                    if (datasetList != null && datasetList.size() > 0) {
                        templateDTO.setDatasets(datasetList);
                        templateDTOS.add(templateDTO);
                    }
                }
            }
        }

        return templateDTOS;
    }

    @Override
    public GeoTemplateDTO getGeoTemplate(String id, String code) {
        DmGeoTemplate dmGeoTemplate;

        // A non-empty id takes precedence, and code is used only when id is empty. A missing
        // record makes Assert.notNull throw IllegalArgumentException.
        if (StringUtil.isNotEmpty(id)) {
            dmGeoTemplate = dmGeoTemplateDao.selectByPrimaryKey(id);
        } else {
            dmGeoTemplate = dmGeoTemplateDao.selectByCode(code);
        }
        Assert.notNull(dmGeoTemplate, "数据模板不存在");
        GeoTemplateDTO templateDTO = convert(dmGeoTemplate);

        return templateDTO;
    }

    @Override
    public String saveGeoTemplate(GeoTemplateDTO template) {
        if (StringUtil.isEmpty(template.getName())) {
            throw new RuntimeException("模板名称不能为空");
        }
        // A null or empty id means insert; any other id means update of that record.
        if (template.getId() == null || template.getId().length() == 0) {
            //新增
            if (dmGeoTemplateDao.selectByName(template.getName()) != null) {
                throw new RuntimeException("模板名称[" + template.getName() + "]已存在");
            }
            if (dmGeoTemplateDao.selectByCode(template.getCode()) != null) {
                throw new RuntimeException("模板编码[" + template.getCode() + "]已存在");
            }
            DmGeoTemplate dmGeoTemplate = new DmGeoTemplate();
            {
                // A new random UUID becomes the id. Datasets are stamped with it before
                // serialization so the stored JSON carries the template id.
                dmGeoTemplate.setId(UUID.randomUUID().toString());
                dmGeoTemplate.setCode(template.getCode());
                dmGeoTemplate.setName(template.getName());

                if (template.getDatasets() != null) {
                    template.getDatasets().forEach(d -> d.setTemplateId(dmGeoTemplate.getId()));
                    dmGeoTemplate.setDatasets(JSONArray.toJSONString(template.getDatasets()));
                }
            }
            dmGeoTemplateDao.insertSelective(dmGeoTemplate);
            return dmGeoTemplate.getId();
        } else {
            DmGeoTemplate sameNameTemplate = dmGeoTemplateDao.selectByName(template.getName());
            // A name or code already in use is accepted only when it belongs to the record being
            // edited.
            if (sameNameTemplate != null && !sameNameTemplate.getId().equals(template.getId())) {
                throw new RuntimeException("模板名称[" + template.getName() + "]已存在");
            }
            DmGeoTemplate sameCodeTemplate = dmGeoTemplateDao.selectByCode(template.getCode());
            if (sameCodeTemplate != null && !sameCodeTemplate.getId().equals(template.getId())) {
                throw new RuntimeException("模板编码[" + template.getCode() + "]已存在");
            }

            //编辑
            DmGeoTemplate dmGeoTemplate = new DmGeoTemplate();
            {
                dmGeoTemplate.setId(template.getId());
                dmGeoTemplate.setCode(template.getCode());
                dmGeoTemplate.setName(template.getName());

                if (template.getDatasets() != null) {
                    template.getDatasets().forEach(d -> d.setTemplateId(dmGeoTemplate.getId()));
                    dmGeoTemplate.setDatasets(JSONArray.toJSONString(template.getDatasets()));
                }
            }
            dmGeoTemplateDao.updateByPrimaryKeySelective(dmGeoTemplate);
            return dmGeoTemplate.getId();
        }
    }

    @Override
    public void deleteGeoTemplate(String id) {
        dmGeoTemplateDao.deleteByPrimaryKey(id);
    }

    @Override
    public void saveDataset(GeoTemplateDatasetDTO templateDataset) {
        GeoTemplateDTO templateDTO = getGeoTemplate(templateDataset.getTemplateId(), null);
        //判断图层存不存在
        if (StringUtil.isEmptyOrWhiteSpace(templateDataset.getId())) {
            templateDataset.setId(templateDTO.getCode() + "_" + templateDataset.getName());
            if (templateDTO.getDatasets() == null) {
                List<GeoTemplateDatasetDTO> datasetDTOS = new ArrayList<>();
                datasetDTOS.add(templateDataset);
                templateDTO.setDatasets(datasetDTOS);
            } else {
                // The duplicate check ignores case, so adding "Roads" fails when "roads" exists.
                if (ListUtil.exist(templateDTO.getDatasets(), d -> d.getName().equalsIgnoreCase(templateDataset.getName()))) {
                    throw new RuntimeException(templateDataset.getName() + "图层已存在");
                }
                templateDTO.getDatasets().add(templateDataset);
            }
        } else {
            if (templateDTO.getDatasets() == null) {
                throw new RuntimeException(templateDataset.getName() + "图层不存在");
            }
            // The stored dataset is found by id, which convert rebuilt from the current code and
            // name. BeanUtils then copies every property of the incoming dataset, null ones
            // included, over the stored entry.
            GeoTemplateDatasetDTO oldDataset = ListUtil.find(templateDTO.getDatasets(), d -> templateDataset.getId().equals(d.getId()));
            if (oldDataset == null) {
                throw new RuntimeException(templateDataset.getName() + "图层不存在");
            }
            BeanUtils.copyProperties(templateDataset, oldDataset);
        }

        // The whole template is saved back, re-serializing the full dataset list.
        saveGeoTemplate(templateDTO);
    }

    @Override
    public void deleteDataset(String templateId, String datasetName)  {
        GeoTemplateDTO templateDTO = getGeoTemplate(templateId, null);
        //判断图层存不存在
        GeoTemplateDatasetDTO dataset = ListUtil.find(templateDTO.getDatasets(), d -> d.getName().equals(datasetName));

        if (dataset == null) {
            throw new RuntimeException(datasetName + "图层不存在");
        } else {
            templateDTO.getDatasets().remove(dataset);
        }

        saveGeoTemplate(templateDTO);
    }

    @Override
    public void exportGeoTemplate(String id)  {
        GeoTemplateDTO templateDTO = getGeoTemplate(id, null);
        //build gdb

        //创建工作空间
        java.io.File outputPath = Paths.get(OutputPathConfig.getOutputPath().toString(), "geoTemplate-" + UUID.randomUUID()).toFile();
        outputPath.mkdirs();

        java.io.File filegdb = new java.io.File(outputPath, templateDTO.getName() + ".gdb");
        IFeatureWorkspace workspace = WorkspaceUtil.createLocalFileGeodatabase(filegdb.getAbsolutePath());

        try {
            for (GeoTemplateDatasetDTO templateDatasetDTO : templateDTO.getDatasets()) {
                //创建fileds
                List<IField> fields = new ArrayList<>();
                // Every dataset, feature class or table, starts with an "objectid" OID field.
                Field oidFld = new Field();
                oidFld.setName("objectid");
                oidFld.setAliasName("objectid");
                oidFld.setFieldType(FieldType.OID);
                fields.add(oidFld);

                // Polygons are created as MultiPolygon. Any feature type other than Point,
                // Polyline or Polygon leaves the geometry Unknown.
                FeatureType featureType = FeatureType.getByValue(templateDatasetDTO.getType());
                GeometryType geometryType = GeometryType.Unknown;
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
                }

                //空间要素字段，默认4490
                GeometryField geoField = null;
                // A dataset whose feature type is Unknown gets no Shape field and is later created
                // as a plain table.
                if (featureType != FeatureType.Unknown) {
                    geoField = new GeometryField();
                    // Every shape field uses spatial reference code 4490, whatever the dataset.
                    geoField.setSpatialReferenceSystem(SpatialReferenceSystemFunc.createSpatialReference(4490));
                    geoField.setName("Shape");
                    geoField.setAliasName("Shape");
                    geoField.setFieldType(FieldType.Shape);
                    geoField.setGeometryType(geometryType);
                    fields.add(geoField);
                }

                for (GeoTemplateFieldDTO templateFieldDTO : templateDatasetDTO.getFields()) {
                    Field sFld = new Field();
                    sFld.setName(templateFieldDTO.getName().trim());
                    // The name is trimmed, but the alias falls back to the untrimmed name. An
                    // unset nullable flag becomes false.
                    sFld.setAliasName(StringUtil.isEmpty(templateFieldDTO.getAliasName()) ? templateFieldDTO.getName(): templateFieldDTO.getAliasName());
                    sFld.setFieldType(FieldType.getByValue(templateFieldDTO.getFieldType()));
                    sFld.setNullable(templateFieldDTO.getNullable() == null ? false : templateFieldDTO.getNullable());
                    sFld.setDefaultValue(templateFieldDTO.getDefaultValue());
                    sFld.setLength(templateFieldDTO.getLength());
                    sFld.setScale(templateFieldDTO.getScale());
                    fields.add(sFld);
                }
                //创建空的数据集
                if (featureType != FeatureType.Unknown) {
                    // geoField is non-null here because it was built under the same feature-type
                    // condition. A spatial index is built only when a feature class comes back.
                    IFeatureClass featureClass = workspace.createFeatureClass(templateDatasetDTO.getName(), new Fields(fields), featureType, geoField.getName(), null);
                    if (featureClass != null)
                        featureClass.createSpatialIndex();
                } else {
                    workspace.createTable(templateDatasetDTO.getName(), new Fields(fields));
                }
            }

        } finally {
            // The workspace is closed, even when a dataset fails, before the folder is zipped and
            // sent.
            workspace.close();
        }

        //下载zip
        DownloadUtil.downloadZipFile(Arrays.asList(filegdb), filegdb.getParent(), templateDTO.getName() + ".zip");
    }

    /**
     * Maps a stored template to its DTO and never leaves datasets null. Any exception from
     * parsing, id rebuilding or sorting is logged, and the list held at that point is kept: empty
     * if parsing failed, the unsorted parsed list if sorting failed. Dataset ids are rebuilt from
     * the template code, so changing a template's code changes every dataset id.
     */
    private GeoTemplateDTO convert(DmGeoTemplate dmGeoTemplate){
        GeoTemplateDTO templateDTO = new GeoTemplateDTO();
        {
            templateDTO.setId(dmGeoTemplate.getId());
            templateDTO.setCode(dmGeoTemplate.getCode());
            templateDTO.setName(dmGeoTemplate.getName());

            List<GeoTemplateDatasetDTO> datasetDTOS = new ArrayList<>();

            try {
                if (StringUtil.isNotEmpty(dmGeoTemplate.getDatasets())) {
                    datasetDTOS = JSONArray.parseArray(dmGeoTemplate.getDatasets(), GeoTemplateDatasetDTO.class);
                    datasetDTOS.forEach(d -> d.setId(templateDTO.getCode() + "_" + d.getName()));
                    datasetDTOS.sort(Comparator.comparing(GeoTemplateDatasetDTO::getName));
                }
            } catch (Exception e) {
                log.error(dmGeoTemplate.getName() + "解析失败", e);
            }
            templateDTO.setDatasets(datasetDTOS);
        }

        return templateDTO;
    }
}
