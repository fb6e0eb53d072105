/*
 * Stores named hot-district records as features in a fixed table of the system geodatabase. Each
 * record keeps its name, a source dataset ID, a field name and a comma-separated value list, and
 * its geometry is the union of the matching features in that source dataset. Every operation gets
 * a workspace from getSystemWorkspace and closes it in a finally block. After add, update and
 * delete close their workspace, createVectorRenderIndex rebuilds the table's vector render index.
 * Name uniqueness is enforced only by a getByName lookup before insert or rename.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictDatasetDTO;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictRecordDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.HotDistrictService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring singleton; its only state is the injected collaborators and the constant table and field
 * names below.
 */
@Service
public class HotDistrictServiceImpl implements HotDistrictService {

    //日志
    private static final Logger log = LoggerFactory.getLogger(HotDistrictServiceImpl.class);

    /**
     * Supplies the system database details for getSystemWorkspace and the source data source
     * details that getGeometry reads geometries from.
     */
    @Resource
    private DataSourceManager dataSourceManager;
    /**
     * Used only by createVectorRenderIndex after each write.
     */
    @Resource
    private RenderIndexService renderIndexService;
    /**
     * Used only by getHotDistrictDataset to load the dataset's detail.
     */
    @Resource
    private DataSourceService dataSourceService;

    /**
     * The same name is used to open the feature class, in the raw SQL of getHotDistrictExtent, and
     * as the render index service name.
     */
    private final String tableName = "tbdm_districthot";//要素名称
    /**
     * Object ID column, matched in the update filter and the extent query.
     */
    private final String field_id = "objectid";//主键ID
    private final String field_name = "f_name";//区域名称
    private final String field_datasetId = "f_datasetid";//矢量数据集ID
    /**
     * Holds the name of the source column that the stored values are matched against in
     * getGeometry.
     */
    private final String field_fieldName = "f_fieldname";//区域字段名
    /**
     * Holds the values exactly as submitted; getGeometry splits them on commas when the geometry
     * is rebuilt.
     */
    private final String field_fieldValue = "f_fieldvalue";//区域字段值


    /**
     * 获取高亮区域列表
     *
     * @return 高亮区域列表
     */
    @Override
    public List<HotDistrictRecordDTO> list(String keyword) {
        // Loads every record with a null filter, then filters in memory, so each call reads the
        // whole table.
        List<HotDistrictRecordDTO> recordList = queryRecords(null);
        if (!StringUtil.isEmptyOrWhiteSpace(keyword)) {
            // Case-sensitive substring match on the name, which queryRecords never leaves null; a
            // blank or whitespace-only keyword returns all records.
            recordList = ListUtil.findAll(recordList, f -> f.getName().contains(keyword));
        }
        return recordList;
    }

    /**
     * 添加高亮区域
     *
     * @param addDTO 高亮区域
     * @return 要素ID
     */
    @Override
    public Integer add(HotDistrictRecordDTO addDTO) {
        // The caller of getSystemWorkspace owns the workspace, so it is closed both on the early
        // failure path and in the finally block.
        IFeatureWorkspace workspace = getSystemWorkspace();
        IFeatureClass featureClass = workspace.openFeatureClass(tableName);
        if (featureClass == null) {
            workspace.close();
            throw new RuntimeException("热点区域获取失败-tbdm_hotdistrict打开失败！");
        }

        IFeatureCursor cursor = null;
        Integer oid = null;
        try {
            //判断同名要素是否存在
            HotDistrictRecordDTO sameName = getByName(addDTO.getName());
            if (sameName != null) {
                throw new RuntimeException("已存在同名热点区域！");
            }
            //根据数据集ID、政区ID、政区字段名称查询要素
            IGeometry region = getGeometry(addDTO.getDatasetId(), addDTO.getDistrictFieldName(), addDTO.getDistrictValues());

            //保存
            cursor = featureClass.insertFeature();
            IFeature feature = featureClass.createFeature();
            feature.setValue(field_name, addDTO.getName());
            feature.setValue(field_datasetId, addDTO.getDatasetId());
            feature.setValue(field_fieldName, addDTO.getDistrictFieldName());
            feature.setValue(field_fieldValue, addDTO.getDistrictValues());
            feature.setGeometry(region);
            // The new row's object ID is not read here; it is recovered by name after the
            // workspace closes.
            cursor.insertFeature(feature);
            cursor.release();
            featureClass.updateExtent();
            workspace.synchronizeDataset(tableName);
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }

        //获取新增要素ID
        HotDistrictRecordDTO record = getByName(addDTO.getName());
        oid = record.getId();

        //更新渲染索引
        createVectorRenderIndex();
        return oid;
    }

    /**
     * 修改高亮区域
     *
     * @param editDTO 高亮区域
     */
    @Override
    public void update(HotDistrictRecordDTO editDTO) {
        // Partial update: each null property in editDTO keeps the stored column value.
        IFeatureWorkspace workspace = getSystemWorkspace();
        IFeatureClass featureClass = workspace.openFeatureClass(tableName);
        if (featureClass == null) {
            workspace.close();
            throw new RuntimeException("热点区域获取失败-tbdm_hotdistrict打开失败！");
        }

        //更新编辑
        IFeatureCursor cursor = null;
        try {
            IQueryFilter filter = new SpatialQueryFilter();
            // The ID is formatted with %d, so a null ID becomes the text null in the where clause.
            filter.setWhereClause(String.format("%s = %d", field_id, editDTO.getId()));
            cursor = featureClass.updateFeature(filter);
            IFeature feature = cursor.nextFeature();
            boolean updateGeometry = false;
            // When no row has the ID, nothing is written and no error is raised, yet the extent
            // update and index rebuild still run.
            if (feature != null) {
                String name = feature.getValue(field_name) == null ? "" : feature.getValue(field_name).toString();
                //判断是否需要更新名称
                if (editDTO.getName() != null && !editDTO.getName().equals(name)) {
                    //判断同名要素是否存在
                    HotDistrictRecordDTO sameName = getByName(editDTO.getName());
                    if (sameName != null) {
                        throw new RuntimeException("已存在同名热点区域！");
                    }
                }
                if (editDTO.getName() != null) {
                    feature.setValue(field_name, editDTO.getName());
                }
                //判断是否需要更新范围
                if (editDTO.getDatasetId() != null) {
                    feature.setValue(field_datasetId, editDTO.getDatasetId());
                    updateGeometry = true;
                }
                if (editDTO.getDistrictFieldName() != null) {
                    feature.setValue(field_fieldName, editDTO.getDistrictFieldName());
                    updateGeometry = true;
                }
                if (editDTO.getDistrictValues() != null) {
                    feature.setValue(field_fieldValue, editDTO.getDistrictValues());
                    updateGeometry = true;
                }
                if (updateGeometry) {
                    //获取政区范围
                    String datasetId = feature.getValue(field_datasetId) == null ? null : feature.getValue(field_datasetId).toString();
                    String fieldName = feature.getValue(field_fieldName) == null ? null : feature.getValue(field_fieldName).toString();
                    String fieldValue = feature.getValue(field_fieldValue) == null ? null : feature.getValue(field_fieldValue).toString();
                    IGeometry region = getGeometry(datasetId, fieldName, fieldValue);
                    feature.setGeometry(region);
                }
                // The name, location columns and new geometry are written together in this one
                // update call.
                cursor.updateFeature(feature);
            }
            cursor.release();
            featureClass.updateExtent();
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }

        //更新渲染索引
        createVectorRenderIndex();
    }

    /**
     * 删除高亮区域
     *
     * @param id 要素ID
     */
    @Override
    public void delete(Integer id) {
        IFeatureWorkspace workspace = getSystemWorkspace();
        IFeatureClass featureClass = workspace.openFeatureClass(tableName);
        if (featureClass == null) {
            workspace.close();
            throw new RuntimeException("热点区域获取失败-tbdm_hotdistrict打开失败！");
        }

        //删除要素
        try {
            // Deletes by object ID without checking that the row exists first.
            featureClass.deleteFeature(id);
        } finally {
            workspace.close();
        }

        //更新渲染索引
        createVectorRenderIndex();
    }

    /**
     * 获取高亮区域要素数据集
     *
     * @return 数据集
     */
    @Override
    public HotDistrictDatasetDTO getHotDistrictDataset() {
        // Builds the dataset ID from the bare table name, whereas createVectorRenderIndex uses the
        // schema-qualified name.
        String datasetId = DatasetUtil.getDatasetId("key", DatasetTypeEnum.FeatureClass, tableName);
        DatasetDTO dataset = dataSourceService.getDatasetDetail(datasetId);
        HotDistrictDatasetDTO hotDistrictDataset = new HotDistrictDatasetDTO();
        // Copies the properties whose names match from the dataset detail, then adds the name
        // column so callers know which attribute labels each feature.
        BeanUtils.copyProperties(dataset, hotDistrictDataset);
        hotDistrictDataset.setNameField(field_name);
        return hotDistrictDataset;
    }

    /**
     * 获取高亮区域范围
     *
     * @param id 记录ID
     */
    @Override
    public ExtentDTO getHotDistrictExtent(Integer id) {
        IFeatureWorkspace workspace = getSystemWorkspace();
        IFeatureClass featureClass = workspace.openFeatureClass(tableName);
        if (featureClass == null) {
            workspace.close();
            throw new RuntimeException("热点区域获取失败-tbdm_hotdistrict打开失败！");
        }

        //查数据
        try {
            String shapeField = featureClass.getShapeFieldName();
            // The ID is placed between quotes in the SQL text; st_extent yields a single aggregate
            // row whose box is null when nothing matches.
            String sql = String.format("select st_extent(%s) as box from %s where %s='%s'", shapeField, tableName, field_id, id);
            Map<String, Object> result = workspace.queryOne(sql);
            Object box = result.get("box");
            // Throws IllegalArgumentException when no feature has this ID.
            Assert.notNull(box, "未查询到关联数据");
            // Strips the leading "BOX(" and the trailing ")"; for example "BOX(1 2,3 4)" becomes
            // "1 2,3 4", giving xmin 1, ymin 2, xmax 3, ymax 4.
            String[] boxExtent = box.toString().substring(4, box.toString().length() - 1).split(",");
            String[] minValues = boxExtent[0].split(" ");
            String[] maxValues = boxExtent[1].split(" ");
            ExtentDTO extentDTO = new ExtentDTO();
            extentDTO.setXmin(Double.parseDouble(minValues[0]));
            extentDTO.setYmin(Double.parseDouble(minValues[1]));
            extentDTO.setXmax(Double.parseDouble(maxValues[0]));
            extentDTO.setYmax(Double.parseDouble(maxValues[1]));
            return extentDTO;
        } finally {
            workspace.close();
        }
    }

    /**
     * 获取政区范围
     *
     * @param datasetId 矢量数据集ID
     * @param fieldName 政区字段名称
     * @param fieldValue 政区字段值
     * @return 范围
     */
    private IGeometry getGeometry(String datasetId, String fieldName, String fieldValue) {
        // Resolves the data source and the feature class name from the dataset ID; this workspace
        // belongs to the source data source, not the system database.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(datasetNameInfo.getDsKey());
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
        // Only feature class datasets carry geometries that can be unioned; any other type is
        // rejected.
        if (datasetType != DatasetTypeEnum.FeatureClass) {
            throw new RuntimeException("导入范围失败-请选择合适的数据类型！");
        }

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        IFeatureCursor cursor = null;
        List<IGeometry> geometryList = new ArrayList<>();
        try {
            IFeatureClass featureClass = workspace.openFeatureClass(datasetNameInfo.getName());
            IQueryFilter filter = null;
            // With a blank value list the filter stays null, so every feature of the class is read
            // and merged.
            if (!StringUtil.isEmptyOrWhiteSpace(fieldValue)) {
                if (StringUtil.isEmptyOrWhiteSpace(fieldName)) {
                    throw new RuntimeException("政区代码不为空，请选择政区代码字段！");
                }
                fieldName = fieldName.trim();
                // The field name goes into the where clause unquoted, so only plain identifiers
                // are accepted, while the values are quoted below.
                if (!isFieldName(fieldName)) {
                    throw new RuntimeException("政区代码字段名称不合法！");
                }
                // Items are not trimmed, so "11, 12" yields " 12" with its leading space kept.
                List<String> values = Arrays.asList(fieldValue.split(","));
                //单引号转义，避免拼接SQL出错
                values = ListUtil.convertAll(values, f -> "'" + f.replace("'", "''") + "'");
                filter = new SpatialQueryFilter();
                filter.setWhereClause(String.format("%s in (%s)", fieldName, String.join(",", values)));
            }
            cursor = featureClass.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            while (feature != null) {
                geometryList.add(feature.getGeometry());
                feature = cursor.nextFeature();
            }
            cursor.release();
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            if (workspace != null) {
                workspace.close();
            }
        }

        // Raised after the workspace is closed when the filter matched nothing.
        if (geometryList.size() == 0) {
            throw new RuntimeException("导入范围失败-未查询到满足条件的范围数据！");
        }
        // Unions left to right: with geometries A, B and C the result is (A union B) union C.
        IGeometry unionGeometry = geometryList.get(0);
        for (int i = 1; i < geometryList.size(); i++) {
            unionGeometry = unionGeometry.union(geometryList.get(i));
        }
        return unionGeometry;
    }

    /**
     * 判断是否为字段名称（字母、数字、下划线、$，且不以数字开头）
     *
     * @param name 字段名称
     * @return 是否为字段名称
     */
    private static boolean isFieldName(String name) {
        // Character.isLetterOrDigit also accepts non-ASCII letters; "_code1" passes, while "1code"
        // and "a-b" fail.
        if (name.isEmpty() || Character.isDigit(name.charAt(0))) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '$') {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据名称查询信息
     *
     * @param name 名称
     * @return 高亮区域
     */
    private HotDistrictRecordDTO getByName(String name) {
        //单引号转义，避免拼接SQL出错
        String whereClause = String.format("%s = '%s'", field_name, String.valueOf(name).replace("'", "''"));
        // String.valueOf turns a null name into the literal text null, which is searched for as a
        // name.
        List<HotDistrictRecordDTO> recordList = queryRecords(whereClause);
        // Returns the first match only; the checks in add and update normally keep names unique.
        if (recordList.size() > 0) {
            return recordList.get(0);
        } else {
            return null;
        }
    }

    /**
     * 查询高亮区域
     *
     * @param whereClause 过滤条件
     * @return 高亮区域
     */
    private List<HotDistrictRecordDTO> queryRecords(String whereClause) {
        IFeatureWorkspace workspace = getSystemWorkspace();
        IFeatureClass featureClass = workspace.openFeatureClass(tableName);
        if (featureClass == null) {
            workspace.close();
            throw new RuntimeException("热点区域获取失败-tbdm_hotdistrict打开失败！");
        }

        //查询记录
        IFeatureCursor cursor = null;
        List<HotDistrictRecordDTO> recordList = new ArrayList<>();
        try {
            IQueryFilter filter = new SpatialQueryFilter();
            // list passes null here to read every record.
            filter.setWhereClause(whereClause);
            cursor = featureClass.searchFeature(filter);
            IFeature feature = cursor.nextFeature();
            while (feature != null) {
                HotDistrictRecordDTO record = new HotDistrictRecordDTO();
                // The object ID is converted through its string form, so it must fit in an int.
                record.setId(Integer.parseInt(feature.getObjectId().toString()));
                // Null column values become empty strings, so record fields are never null.
                record.setName(feature.getValue(field_name) == null ? "" : feature.getValue(field_name).toString());
                record.setDatasetId(feature.getValue(field_datasetId) == null ? "" : feature.getValue(field_datasetId).toString());
                record.setDistrictFieldName(feature.getValue(field_fieldName) == null ? "" : feature.getValue(field_fieldName).toString());
                record.setDistrictValues(feature.getValue(field_fieldValue) == null ? "" : feature.getValue(field_fieldValue).toString());
                recordList.add(record);
                feature = cursor.nextFeature();
            }
            cursor.release();
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
        return recordList;
    }

    /**
     * 获取系统空间库(创建系统表tbdm_districthot)
     * @return 系统空间库
     */
    private IFeatureWorkspace getSystemWorkspace() {
        // The returned workspace is open and each caller must close it.
        DatabaseDTO systemDb = dataSourceManager.getSystemDataSourceDetail();
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(systemDb);
        Assert.notNull(workspace, "热点区域获取失败-工作空间打开失败！");
        // When the table is absent, synchronizeDataset is run for it before the workspace is
        // returned.
        if (!workspace.datasetExist(tableName)) {
            workspace.synchronizeDataset(tableName);
        }
        return workspace;
    }

    /**
     * 创建矢量渲染索引
     */
    private void createVectorRenderIndex() {
        VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
        // Uses the schema-qualified table name for the dataset ID and the bare name as the service
        // name.
        String datasetId = DatasetUtil.getDatasetId("key", DatasetTypeEnum.FeatureClass, "public." + tableName);
        serviceCreateDTO.setDatasetId(datasetId);
        serviceCreateDTO.setServiceName(tableName);
        renderIndexService.createVectorRenderIndex(serviceCreateDTO);
    }
}
