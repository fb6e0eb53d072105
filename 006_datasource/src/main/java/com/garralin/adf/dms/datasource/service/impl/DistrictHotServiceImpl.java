/*
 * Stores "hot district" records as polygon features in a table of the system geodatabase, and
 * serves listing, create, update, delete, dataset metadata and per-record extent. Each write first
 * opens the system workspace and resolves the table name, which carries a tenant prefix when
 * tenancy is on. It realigns the table's SRID when the configured one differs, then builds the
 * region by unioning the features of a source dataset chosen by district codes. After persisting,
 * it regenerates the table's vector tile render service. Name lookups go through queryRecords,
 * which opens and closes its own workspace, and every method closes its workspaces and cursors in
 * finally blocks.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.properties.DefaultCoordSchemeProperties;
import com.garralin.adf.dms.config.properties.UserRightProperties;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictDatasetDTO;
import com.garralin.adf.dms.datasource.dto.district.HotDistrictRecordDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DistrictHotService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geosrv.vtile.VTileServiceStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.client.HttpClientErrorException;

/************************************
 * @类名: DistrictHotServiceImpl
 * @描述: 热点区域实现类
 *************************************/
@Service
public class DistrictHotServiceImpl implements DistrictHotService {
  private static final Logger log = LoggerFactory.getLogger(DistrictHotServiceImpl.class);

  /**
   * Collaborators injected by Spring: the render index service builds tile services, the data
   * source manager supplies the system data source and existing render settings, and the
   * geodatabase service opens workspaces and reads dataset details.
   */
  @Resource
  private RenderIndexService renderIndexService;
  @Resource
  private DataSourceManager dataSourceManager;
  @Resource
  private GeoDatabaseService geoDatabaseService;
  /**
   * The tenancy flag here decides whether getDistrictTableName prefixes the table, and the
   * coordinate scheme properties give the SRID the table is kept in.
   */
  @Resource
  private UserRightProperties userRightProperties;
  @Resource
  private DefaultCoordSchemeProperties defaultCoordSchemeProperties;

  /**
   * Base table name; with tenancy on and a tenant key "t1" the table opened is
   * "t1.tbdm_districthot", while the style JSON in createVectorRenderIndex always uses this
   * unprefixed name.
   */
  private final String tableName = "tbdm_districthot";
  /**
   * objectid is the key that update and getHotDistrictExtent filter on; the other four columns map
   * one-to-one onto the HotDistrictRecordDTO fields in queryRecords.
   */
  private final String field_id = "objectid";
  private final String field_name = "f_name";
  private final String field_datasetId = "f_datasetid";
  private final String field_fieldName = "f_fieldname";
  private final String field_fieldValue = "f_fieldvalue";

  /**
   * Used as both service name and style id only when the table has no render entry yet.
   */
  private final String serviceName = "_hotRegion";

  /**
   * Accepts an unquoted identifier that starts with a letter or underscore, followed by letters,
   * digits, underscores or dollar signs, or any double-quoted name without inner quotes. For
   * example "dm_code" passes, while "dm code" or "a;b" fails, because the name is spliced into a
   * where clause as is.
   */
  private static final Pattern FIELD_NAME_PATTERN = Pattern.compile("^([\\p{L}_][\\p{L}\\p{N}_$]*|\"[^\"]+\")$");

  /**
   * @描述 查询热点区域列表
   * @param: keyword-模糊查询关键字
   */
  @Override
  public List<HotDistrictRecordDTO> list(String keyword) {
    // Loads every row, since a null where clause is passed, then filters in memory with a
    // case-sensitive substring match; a blank keyword returns all rows.
    List<HotDistrictRecordDTO> recordList = this.queryRecords(null);
    if (!StringUtil.isEmptyOrWhiteSpace(keyword)) {
      recordList = ListUtil.findAll(recordList, f -> f.getName().contains(keyword));
    }
    return recordList;
  }

  /**
   * @描述 新增热点区域设置
   * @param: addDTO-新增信息
   */
  @Override
  public Integer add(HotDistrictRecordDTO addDTO) {
    // 参数校验
    if (StringUtil.isEmptyOrWhiteSpace(addDTO.getDistrictValues())) {
      throw new RuntimeException("行政区编码不能为空！");
    }
    // Only the outer whitespace is trimmed and full-width commas become ASCII ones, so
    // "110000，120000 " becomes "110000,120000"; spaces after a comma stay inside the value.
    addDTO.setDistrictValues(addDTO.getDistrictValues().trim().replace("，", ","));

    // 校验同名热点区域
    HotDistrictRecordDTO sameName = this.getByName(addDTO.getName());
    // The duplicate check runs before the workspace is opened, through getByName's own query.
    if (sameName != null) {
      throw new RuntimeException("已存在同名热点区域！");
    }

    // 工作空间打开失败容错
    IFeatureWorkspace workspace = this.getSystemWorkspace();
    // Declared outside the try so the finally block can release it; it stays null if anything
    // fails before the insert cursor is obtained.
    IFeatureCursor cursor = null;
    try {
      // 热点区域表打开失败容错
      String districtTableName = this.getDistrictTableName();
      IFeatureClass featureClass = workspace.openFeatureClass(districtTableName);
      if (featureClass == null) {
        throw new RuntimeException("热点区域表打开失败！");
      }

      // 校验投影坐标系是否和系统投影坐标系一致，不一致则修改空间参考系
      int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
      // With no configured SRID the value 4490 is used, and then nothing is changed. Otherwise, if
      // the table has a spatial reference whose SRID differs, UpdateGeometrySRID rewrites the
      // shape column's SRID. The workspace and feature class are then reopened so the new SRID is
      // read back. The finally block closes the reopened workspace, and the first one is closed
      // here.
      if (srid != 4490 &&
          featureClass.getSpatialReferenceSystem() != null &&
          featureClass.getSpatialReferenceSystem().getSrid() != srid) {
        workspace.queryOne(String.format("select UpdateGeometrySRID('%s', 'shape', %d);", districtTableName, srid));
        workspace.close();
        workspace = this.getSystemWorkspace();
        featureClass = workspace.openFeatureClass(districtTableName);
      }

      // 根据数据集和行政区编码获取geometry
      IGeometry region = this.getGeometry(addDTO.getDatasetId(), addDTO.getDistrictFieldName(), addDTO.getDistrictValues(), featureClass.getSpatialReferenceSystem());

      // 新建热点区域记录
      cursor = featureClass.insertFeature();
      // The feature comes from the class and is written through the insert cursor; its geometry is
      // already projected to the table's spatial reference by getGeometry.
      IFeature feature = featureClass.createFeature();
      feature.setValue(field_name, addDTO.getName());
      feature.setValue(field_datasetId, addDTO.getDatasetId());
      feature.setValue(field_fieldName, addDTO.getDistrictFieldName());
      feature.setValue(field_fieldValue, addDTO.getDistrictValues());
      feature.setGeometry(region);

      // 结束并持久化
      cursor.insertFeature(feature);
      // The cursor is released before the extent is recomputed and the name lookup runs; the
      // finally block calls release again when cursor is non-null.
      cursor.release();
      featureClass.updateExtent();

      // 返回主键
      HotDistrictRecordDTO record = this.getByName(addDTO.getName());
      // The new key is read back by name, which relies on the uniqueness check above.
      Integer oid = record.getId();

      // 创建渲染索引，如果已存在则重新渲染
      this.createVectorRenderIndex(featureClass);

      return oid;
    } finally {
      // Releases the cursor only if it was obtained, then closes the current workspace, the
      // reopened one when the SRID was realigned.
      if (cursor != null) {
        cursor.release();
      }
      workspace.close();
    }
  }

  /**
   * @描述 修改热点区域设置
   * @param: editDTO-编辑后信息
   */
  @Override
  public void update(HotDistrictRecordDTO editDTO) {
    // 参数校验
    if (StringUtil.isEmptyOrWhiteSpace(editDTO.getDistrictValues())) {
      throw new RuntimeException("行政区编码不能为空！");
    }
    // Same normalisation as in add; after the blank check above, districtValues is non-null for
    // the rest of the method.
    editDTO.setDistrictValues(editDTO.getDistrictValues().trim().replace("，", ","));

    // 工作空间打开失败容错
    IFeatureWorkspace workspace = this.getSystemWorkspace();
    IFeatureCursor cursor = null;
    try {
      // 热点区域表打开失败容错
      String districtTableName = this.getDistrictTableName();
      IFeatureClass featureClass = workspace.openFeatureClass(districtTableName);
      if (featureClass == null) {
        throw new RuntimeException("热点区域表打开失败！");
      }

      // 校验投影坐标系是否和系统投影坐标系一致，不一致则修改空间参考系
      int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
      if (srid != 4490 &&
          featureClass.getSpatialReferenceSystem() != null &&
          featureClass.getSpatialReferenceSystem().getSrid() != srid) {
        workspace.queryOne(String.format("select UpdateGeometrySRID('%s', 'shape', %d);", districtTableName, srid));
        workspace.close();
        workspace = this.getSystemWorkspace();
        featureClass = workspace.openFeatureClass(districtTableName);
      }

      // 根据id查询热点区域记录
      IQueryFilter filter = new SpatialQueryFilter();
      // The id goes in with %d, so a null id yields "objectid = null", which matches no row.
      filter.setWhereClause(String.format("%s = %d", field_id, editDTO.getId()));
      cursor = featureClass.updateFeature(filter);
      // objectid is the key, so at most the first feature is read and edited.
      IFeature feature = cursor.nextFeature();
      boolean updateGeometry = false;
      // An unknown id changes nothing and throws nothing, yet the extent update and render index
      // rebuild below still run.
      if (feature != null) {
        // 当名称发生改变时查重
        String name = feature.getValue(field_name) == null ? "" : feature.getValue(field_name).toString();
        // The duplicate check runs only when the name actually changes, so saving a record under
        // its own name does not trip it.
        if (editDTO.getName() != null && !editDTO.getName().equals(name)) {
          HotDistrictRecordDTO sameName = this.getByName(editDTO.getName());
          if (sameName != null) {
            throw new RuntimeException("已存在同名热点区域！");
          }
        }

        // 名称直接更新
        if (editDTO.getName() != null) {
          feature.setValue(field_name, editDTO.getName());
        }

        // 数据集id、行政区编码、字段名中任何一个修改时更新geometry
        if (editDTO.getDatasetId() != null) {
          feature.setValue(field_datasetId, editDTO.getDatasetId());
          updateGeometry = true;
        }
        if (editDTO.getDistrictFieldName() != null) {
          feature.setValue(field_fieldName, editDTO.getDistrictFieldName());
          updateGeometry = true;
        }
        // districtValues was checked non-blank above, so this branch always runs and every
        // successful update recomputes the geometry.
        if (editDTO.getDistrictValues() != null) {
          feature.setValue(field_fieldValue, editDTO.getDistrictValues());
          updateGeometry = true;
        }
        if (updateGeometry) {
          // Values are read back from the feature, so a field missing from the DTO keeps its
          // stored value; a DTO carrying only districtValues reuses the stored dataset id and
          // field name.
          String datasetId = feature.getValue(field_datasetId) == null ? null : feature.getValue(field_datasetId).toString();
          String fieldName = feature.getValue(field_fieldName) == null ? null : feature.getValue(field_fieldName).toString();
          String fieldValue = feature.getValue(field_fieldValue) == null ? null : feature.getValue(field_fieldValue).toString();

          // 根据数据集和行政区编码获取geometry
          IGeometry region = this.getGeometry(datasetId, fieldName, fieldValue, featureClass.getSpatialReferenceSystem());
          feature.setGeometry(region);
        }

        // 持久化
        cursor.updateFeature(feature);
        feature.release();
      }

      // 结束并持久化
      cursor.release();
      // The extent is refreshed after the edit so it covers a changed polygon, and the render
      // index is rebuilt from the updated table.
      featureClass.updateExtent();

      // 创建渲染索引，如果已存在则重新渲染
      this.createVectorRenderIndex(featureClass);
    } finally {
      if (cursor != null) {
        cursor.release();
      }
      workspace.close();
    }
  }

  /**
   * @描述 删除热点区域设置
   * @param: id-主键
   */
  @Override
  public void delete(Integer id) {
    // 工作空间打开失败容错
    IFeatureWorkspace workspace = this.getSystemWorkspace();
    try {
      // 热点区域表打开失败容错
      String districtTableName = this.getDistrictTableName();
      IFeatureClass featureClass = workspace.openFeatureClass(districtTableName);
      if (featureClass == null) {
        throw new RuntimeException("热点区域表打开失败！");
      }

      // 校验投影坐标系是否和系统投影坐标系一致，不一致则修改空间参考系
      int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
      // Delete needs no geometry but still aligns the SRID first, removes the row by key, then
      // rebuilds the render index from the changed table.
      if (srid != 4490 &&
          featureClass.getSpatialReferenceSystem() != null &&
          featureClass.getSpatialReferenceSystem().getSrid() != srid) {
        workspace.queryOne(String.format("select UpdateGeometrySRID('%s', 'shape', %d);", districtTableName, srid));
        workspace.close();
        workspace = this.getSystemWorkspace();
        featureClass = workspace.openFeatureClass(districtTableName);
      }

      // 删除热点区域记录
      featureClass.deleteFeature(id);

      // 创建渲染索引，如果已存在则重新渲染
      this.createVectorRenderIndex(featureClass);
    } finally {
      // No cursor is used here, so only the workspace is closed.
      workspace.close();
    }
  }

  /**
   * @描述 查询热点区域数据集信息
   */
  @Override
  public HotDistrictDatasetDTO getHotDistrictDataset() {
    // 获取表名
    String districtTableName = this.getDistrictTableName();

    // 调用geodatabase，获取数据集信息
    DataSourceDTO systemDataSource = this.dataSourceManager.getSystemDataSourceDetail();
    // Metadata comes from the system data source as a feature class under the resolved, possibly
    // tenant-prefixed, table name.
    DatasetDTO dataset = this.geoDatabaseService.getDatasetDetail(systemDataSource, DatasetTypeEnum.FeatureClass, districtTableName);
    dataset.setDataSource(null);
    dataset.setResourceId(null);

    // 返回约定格式
    HotDistrictDatasetDTO hotDistrictDataset = new HotDistrictDatasetDTO();
    // The data source and resource id are nulled before the same-named properties are copied, and
    // the name field is reported as f_name.
    BeanUtils.copyProperties(dataset, hotDistrictDataset);
    hotDistrictDataset.setNameField(field_name);
    return hotDistrictDataset;
  }

  /**
   * @描述 查询热点区域范围
   * @param: id-主键
   */
  @Override
  public ExtentDTO getHotDistrictExtent(Integer id) {
    // 工作空间打开失败容错
    IFeatureWorkspace workspace = this.getSystemWorkspace();
    try {
      // 热点区域表打开失败容错
      String districtTableName = this.getDistrictTableName();
      IFeatureClass featureClass = workspace.openFeatureClass(districtTableName);
      if (featureClass == null) {
        throw new RuntimeException("热点区域表打开失败！");
      }

      // 校验投影坐标系是否和系统投影坐标系一致，不一致则修改空间参考系
      int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
      if (srid != 4490 &&
          featureClass.getSpatialReferenceSystem() != null &&
          featureClass.getSpatialReferenceSystem().getSrid() != srid) {
        workspace.queryOne(String.format("select UpdateGeometrySRID('%s', 'shape', %d);", districtTableName, srid));
        workspace.close();
        workspace = this.getSystemWorkspace();
        featureClass = workspace.openFeatureClass(districtTableName);
      }

      // 根据id查询热点区域范围
      String shapeField = featureClass.getShapeFieldName();
      // st_extent aggregates the bounding box of the matching shapes; the id is quoted as text,
      // for example objectid='5'.
      String sql = String.format("select st_extent(%s) as box from %s where %s='%s'",
          shapeField, featureClass.getFullName(), field_id, id);

      Map<String, Object> result = workspace.queryOne(sql);
      Object box = result.get("box");
      // An unknown id makes st_extent return null, and Spring's Assert then throws
      // IllegalArgumentException with this message.
      Assert.notNull(box, "未查询到关联数据");

      // 拆分范围矩形
      String[] boxExtent = box.toString().substring(4, box.toString().length() - 1).split(",");
      // The PostGIS box text looks like "BOX(100.5 20.1,101.2 21.3)". substring(4, length-1)
      // strips "BOX(" and ")", and the comma split gives "100.5 20.1" for the minimums and "101.2
      // 21.3" for the maximums, each then split on the space.
      String[] minValues = boxExtent[0].split(" ");
      String[] maxValues = boxExtent[1].split(" ");

      // 返回约定格式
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

  // =================================== 私有方法 ======================================

  /**
   * @描述 根据数据集和行政区编码获取geometry
   * @param: datasetId-数据集id
   * @param: fieldName-字段名
   * @param: fieldValue-字段值
   */
  private IGeometry getGeometry(String datasetId, String fieldName, String fieldValue, ISpatialReferenceSystem targetSrc) {
    // 获取数据集所在的数据源信息
    DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
    // The dataset id is split into a data source key, a type and a name, and the source data
    // source's details are fetched before the type check.
    DataSourceDTO dataSourceDTO = this.geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());

    // 当所选择的数据集不是矢量数据集时，抛出异常
    DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
    // Only feature classes are accepted; any other type is rejected before a workspace is opened.
    if (datasetType != DatasetTypeEnum.FeatureClass) {
      throw new RuntimeException("导入范围失败-请选择合适的数据类型！");
    }

    // 工作空间打开失败容错
    IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
    // srcSrc and geometryList live outside the try because the union and projection run after the
    // workspace is closed.
    IFeatureCursor cursor = null;
    List<IGeometry> geometryList = new ArrayList<>();
    ISpatialReferenceSystem srcSrc = null;
    try {
      // 矢量数据集打开
      IFeatureClass featureClass = workspace.openFeatureClass(datasetNameInfo.getName());
      Assert.notNull(featureClass, datasetNameInfo.getName() + "数据集打开失败！");
      srcSrc = featureClass.getSpatialReferenceSystem();

      // 获取所选行政区编码的所有geometry
      IQueryFilter filter = null;
      if (StringUtil.isEmptyOrWhiteSpace(fieldValue)) {
        // fieldValue为空时，不查询属性直接获得整个数据集范围
      } else {
        // fieldValue不为空时，需要加字段名查询
        if (StringUtil.isEmptyOrWhiteSpace(fieldName)) {
          throw new RuntimeException("政区代码不为空，请选择政区代码字段！");
        }
        // The field name is validated before it is spliced unquoted into the where clause.
        if (!FIELD_NAME_PATTERN.matcher(fieldName).matches()) {
          throw new RuntimeException("政区代码字段名称不合法！");
        }

        // 根据fieldValue、fieldName执行条件查询
        List<String> values = Arrays.asList(fieldValue.split(","));
        // Each code is wrapped in single quotes with inner quotes doubled, so "110000,120000"
        // gives "code in ('110000','120000')", and a value O'A becomes 'O''A'.
        values = ListUtil.convertAll(values, f -> "'" + f.replace("'", "''") + "'");
        filter = new SpatialQueryFilter();
        filter.setWhereClause(String.format("%s in (%s)", fieldName, String.join(",", values)));
      }
      cursor = featureClass.searchFeature(filter);

      // 查询到所有geometry
      IFeature feature = cursor.nextFeature();
      while (feature != null) {
        if (feature.getGeometry() != null) {
          // Geometries are cloned because each feature is released right away and the workspace is
          // closed before the union.
          geometryList.add(feature.getGeometry().clone());
        }
        feature.release();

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

    // Nothing matched, or every match had a null geometry.
    if (geometryList.size() == 0) {
      throw new RuntimeException("导入范围失败-未查询到满足条件的范围数据！");
    }

    // 合并所选行政区编码的所有geometry
    IGeometry unionGeometry = geometryList.get(0);
    // The union is folded left to right; a single match is returned unchanged apart from
    // projection.
    for (int i = 1; i < geometryList.size(); i++) {
      unionGeometry = unionGeometry.union(geometryList.get(i));
    }

    // 当提取出来的范围和目标投影坐标系不一致时，转换投影坐标系
    if (srcSrc != null && targetSrc != null && !srcSrc.equalsSpatialReferenceSystem(targetSrc)) {
      unionGeometry = unionGeometry.projectToCopy(srcSrc, targetSrc);
    }
    return unionGeometry;
  }

  /**
   * @描述 根据name查询热点区域
   * @param: name-名称
   */
  private HotDistrictRecordDTO getByName(String name) {
    // Single quotes are doubled, and a null name is formatted as the literal text, giving f_name =
    // 'null'; the first match is returned, or null when nothing matches.
    String whereClause = String.format("%s = '%s'", field_name, name == null ? null : name.replace("'", "''"));
    List<HotDistrictRecordDTO> recordList = this.queryRecords(whereClause);
    if (recordList.size() > 0) {
      return recordList.get(0);
    }
    return null;
  }

  /**
   * @描述 条件查询热点区域列表
   * @param: whereClause-条件查询参数
   */
  private List<HotDistrictRecordDTO> queryRecords(String whereClause) {
    // 工作空间打开失败容错
    IFeatureWorkspace workspace = this.getSystemWorkspace();
    IFeatureCursor cursor = null;
    List<HotDistrictRecordDTO> recordList = new ArrayList<>();
    try {
      // 热点区域表打开失败容错
      String districtTableName = this.getDistrictTableName();
      IFeatureClass featureClass = workspace.openFeatureClass(districtTableName);
      if (featureClass == null) {
        throw new RuntimeException("热点区域表打开失败！");
      }

      // 校验投影坐标系是否和系统投影坐标系一致，不一致则修改空间参考系
      int srid = defaultCoordSchemeProperties.getSrid() == null ? 4490 : defaultCoordSchemeProperties.getSrid();
      if (srid != 4490 &&
          featureClass.getSpatialReferenceSystem() != null &&
          featureClass.getSpatialReferenceSystem().getSrid() != srid) {
        workspace.queryOne(String.format("select UpdateGeometrySRID('%s', 'shape', %d);", districtTableName, srid));
        workspace.close();
        workspace = this.getSystemWorkspace();
        featureClass = workspace.openFeatureClass(districtTableName);
      }

      // 根据查询参数查询热点区域列表
      IQueryFilter filter = new SpatialQueryFilter();
      // list passes null here, while getByName passes a name condition.
      filter.setWhereClause(whereClause);
      // Only the five attribute columns are requested; the shape is not loaded.
      filter.setSubFields(field_id + "," + field_name + "," + field_datasetId + "," + field_fieldName + "," + field_fieldValue);
      cursor = featureClass.searchFeature(filter);

      // 查询结果容器封装返回
      IFeature feature = cursor.nextFeature();
      while (feature != null) {
        HotDistrictRecordDTO record = new HotDistrictRecordDTO();
        // The object id is parsed through its string form, so it must be an integer text.
        record.setId(Integer.parseInt(feature.getObjectId().toString()));
        // Null columns become empty strings, so callers such as the keyword filter in list never
        // see a null name.
        record.setName(feature.getValue(field_name) == null ? "" : feature.getValue(field_name).toString());
        record.setDatasetId(feature.getValue(field_datasetId) == null ? "" : feature.getValue(field_datasetId).toString());
        record.setDistrictFieldName(feature.getValue(field_fieldName) == null ? "" : feature.getValue(field_fieldName).toString());
        record.setDistrictValues(feature.getValue(field_fieldValue) == null ? "" : feature.getValue(field_fieldValue).toString());
        recordList.add(record);
        feature.release();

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
   * @描述 获取系统数据源对应的工作空间
   */
  private IFeatureWorkspace getSystemWorkspace() {
    // Every method works on this workspace; a null result fails the Spring Assert with
    // IllegalArgumentException.
    IFeatureWorkspace workspace = this.geoDatabaseService.openGeoWorkspace("key");
    Assert.notNull(workspace, "热点区域获取失败-工作空间打开失败！");
    return workspace;
  }

  /**
   * @描述 获取热点区域表名
   */
  private String getDistrictTableName() {
    // Boolean.TRUE.equals treats a null flag as disabled. With tenancy on, a missing user gives a
    // 401 error, and an empty tenant key falls back to the base name.
    if (Boolean.TRUE.equals(userRightProperties.getTenantEnabled())) {
      LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
      if (userInfo == null) {
        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "系统未登录");
      } else if (StringUtil.isEmpty(userInfo.getTenantKey())) {
        return tableName;
      } else {
        return userInfo.getTenantKey() + "." + tableName;
      }
    } else {
      return tableName;
    }
  }

  /**
   * @描述 创建图层对应的渲染服务
   * @param: featureClass-要素类
   */
  private void createVectorRenderIndex(IFeatureClass featureClass) {
    // 获取数据集id
    String dsKey = this.dataSourceManager.getSystemDataSourceDetail().getKey();
    // The dataset id is built from the system data source key and the feature class, and is the
    // key the existing render settings are looked up by.
    String datasetId = GeoDatasetUtil.getGeoDatasetId(dsKey, featureClass);

    // 获取数据集已有的渲染信息
    DatasetRenderDTO datasetRenderDTO = this.dataSourceManager.getDatasetRender(datasetId);

    // 组装渲染参数
    VTileServiceCreateDTO serviceCreateDTO = new VTileServiceCreateDTO();
    // Defaults apply only to a new render entry. An existing entry keeps its service name and
    // style id, so repeated writes refresh the same service, while the style JSON is rebuilt from
    // the defaults each time.
    serviceCreateDTO.setDatasetId(datasetId);
    serviceCreateDTO.setServiceName(serviceName);
    serviceCreateDTO.setStyleJson(this.getDefaultStyleJson(tableName));
    serviceCreateDTO.setStyleId(serviceName);
    if (datasetRenderDTO != null) {
      serviceCreateDTO.setServiceName(datasetRenderDTO.getServiceName());
      serviceCreateDTO.setStyleId(datasetRenderDTO.getStyleId());
    }

    // 调用渲染服务生成接口，生成/更新渲染服务
    this.renderIndexService.createVectorRenderIndex(serviceCreateDTO);
  }

  /**
   * @描述 获取默认样式json
   * @param: datasetName-数据集名称
   */
  private String getDefaultStyleJson(String datasetName) {
    // Passing true makes fastjson keep insertion order, so the keys serialise as background,
    // GlobalStyle, layers, styles.
    JSONObject renderStyle = new JSONObject(true);
    JSONObject background = new JSONObject(true);
    background.put("backgroundColor", "#000000");
    background.put("watermark", "");
    background.put("fillOpacity", 50);
    background.put("waterMarkOpacity", 100);
    background.put("rule", "across");
    renderStyle.put("background", background);
    renderStyle.put("GlobalStyle", new JSONObject());
    renderStyle.put("layers", VTileServiceStyle.getLayers(datasetName, "polygon"));
    renderStyle.put("styles", this.getStyles(datasetName, "polygon"));
    return renderStyle.toJSONString();
  }

  /**
   * @描述 获取图层样式
   * @param: dataServiceName-数据服务名
   * @param: type-样式类型
   */
  private JSONObject getStyles(String dataServiceName, String type) {
    JSONObject styles = new JSONObject(true);
    JSONArray items = new JSONArray();

    // 区域热点配色，透明度100%
    JSONObject item = VTileServiceStyle.getUnitStyles(dataServiceName, type, dataServiceName, "", "", "#f5dcbb", true);
    // The first entry of the generated style gets fill opacity 1.0, replacing whatever the helper
    // set.
    item.getJSONArray("style").getJSONObject(0).put("fillOpacity", 1.0);
    items.add(item);

    // The single style item is stored under the key "1-30".
    styles.put("1-30", items);
    return styles;
  }

}
