/*
 * Serves as the geodatabase service: it lists data sources and datasets, builds dataset details,
 * edits aliases and fields, synchronizes, deletes and recomputes extents, and runs attribute,
 * count, distinct-value, statistics and buffer queries. Most public methods resolve a data source
 * DTO, either from a key, from a dataset ID decoded by DatasetUtil, or from the default
 * geodatabase. They then open a fresh IFeatureWorkspace through GeoDatabaseUtil, assert that it
 * opened, and close it in a finally block; openGeoWorkspace is the exception and hands its
 * workspace back open. Results pass through DataSourceManager for stored metadata and through
 * DataSourceRightService for permission filtering before they are returned. Query and delete paths
 * publish before and after application events around the work, and mosaic datasets are edited and
 * queried through their catalog feature class.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.ExcelUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dao.DsDatasetRelationDao;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.create.FieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.query.BufferAnalyseFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.dto.query.StatMethodEnum;
import com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;
import com.garralin.adf.dms.datasource.event.DatasetAfterDataQueryEvent;
import com.garralin.adf.dms.datasource.event.DatasetAfterDeleteEvent;
import com.garralin.adf.dms.datasource.event.DatasetBeforeDataQueryEvent;
import com.garralin.adf.dms.datasource.event.DatasetBeforeDeleteEvent;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceRightService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.service.ThumbService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoTableQueryCheckUtil;
import com.garralin.adf.dms.datasource.util.SpatailQueryUtil;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IGroupDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.IPgWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspaceFactory;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.IQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring service bean whose collaborators are field-injected, except the system DataSource and the
 * event publisher, which arrive through the constructor and are final.
 */
@Service
public class GeoDatabaseServiceImpl implements GeoDatabaseService {

    private static final Logger log = LoggerFactory.getLogger(GeoDatabaseServiceImpl.class);

    /**
     * Supplies data source details, default data sources, dataset metadata, render settings and
     * rendered-dataset IDs to the listings, detail and edit paths below.
     */
    @Resource
    private DataSourceManager dataSourceManager;

    @Resource
    private GeoServerEngineService geoServerEngineService;

    @Resource
    private SysLogService sysLogService;

    @Resource
    private DsDatasetRelationDao datasetRelationDao;

    @Resource
    private ThumbService thumbService;

    /**
     * Applies permissions at the end of each listing, detail and query path, and can return a
     * different list or DTO from the one passed in.
     */
    @Resource
    private DataSourceRightService dataSourceRightService;

    /**
     * The application's own DataSource, read only by openGeoWorkspace when the caller passes the
     * literal key "key"; every other path opens workspaces from stored data source DTOs.
     */
    private final DataSource systemDataSource;

    /**
     * Carries the dataset before/after delete and before/after data-query events, which are built
     * around the filter or result objects the methods go on to use or return.
     */
    private final ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    public GeoDatabaseServiceImpl(DataSource dataSource, ApplicationEventPublisher applicationEventPublisher){
        this.systemDataSource = dataSource;
        this.applicationEventPublisher = applicationEventPublisher;
    }

    /**
     * 测试连接
     *
     * @param dataSourceDTO
     */
    @Override
    public boolean testConnect(DataSourceDTO dataSourceDTO) {
        // Success is shown only by opening a workspace: a failed open makes Assert.notNull throw
        // IllegalArgumentException, so this method never returns false. The workspace is closed
        // straight away because only connectivity is being tested.
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        workspace.close();
        return true;
    }

    /**
     * 获取地理数据库数据源列表
     *
     * @param dataSourceTypes 数据源类型
     */
    @Override
    public List<DatabaseDTO> listGeoDatabase(List<DataSourceTypeEnum> dataSourceTypes, String keyword) {
        // Delegates with the category argument passed as null.
        return listGeoDatabase(dataSourceTypes,keyword,null);
    }

    /**
     * 获取地理数据库数据源列表
     *
     * @param dataSourceTypes 数据源类型
     * @param category        分类
     */
    @Override
    public List<DatabaseDTO> listGeoDatabase(List<DataSourceTypeEnum> dataSourceTypes, String keyword, String category) {
        // Asks the manager only for GeoDatabase-store data sources, then keeps the entries that
        // are DatabaseDTO instances; any other DataSourceDTO subtype is dropped rather than cast,
        // so the result can be shorter than the manager's list.
        List<DataSourceDTO> list = dataSourceManager.listDataSource(Arrays.asList(DataStoreTypeEnum.GeoDatabase),
                dataSourceTypes, keyword, category);
        List<DatabaseDTO> results = new ArrayList<>();
        for (DataSourceDTO d:list
             ) {
            if (d instanceof DatabaseDTO){
                results.add((DatabaseDTO)d);
            }
        }
        return results;
    }

    /**
     * 获取数据库名称
     *
     * @param dataSource
     */
    @Override
    public List<String> listAllDatabaseNames(DataSourceDTO dataSource) {
        // Database enumeration needs IPgWorkspace, so only the PostgreSQL-family types listed here
        // are accepted; any other type skips the block and reaches the RuntimeException at the
        // end.
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(dataSource.getDataSourceType());
        if (dataSourceTypeEnum == DataSourceTypeEnum.PostgreSql
                || dataSourceTypeEnum == DataSourceTypeEnum.KingBase
                || dataSourceTypeEnum == DataSourceTypeEnum.Highgo
                || dataSourceTypeEnum == DataSourceTypeEnum.HighgoSecurity
                || dataSourceTypeEnum == DataSourceTypeEnum.GaussDB) {
            IFeatureWorkspace workspace = null;
            try {
                workspace = GeoDatabaseUtil.openGeoDatabase(dataSource);
                Assert.notNull(workspace, "数据源连接失败！");

                // 获取数据库名称
                IPgWorkspace pgWorkspace = (IPgWorkspace) workspace;
                // The cast assumes GeoDatabaseUtil opens every type accepted above as an
                // IPgWorkspace; the finally block closes the workspace after the names are
                // obtained, whether or not the cast or the call throws.
                return pgWorkspace.getDatabaseNames();
            } finally {
                // 关闭工作空间
                if (workspace != null) {
                    workspace.close();
                }
            }
        }
        throw new RuntimeException("不支持的类型：" + dataSourceTypeEnum);
    }

    /**
     * 获取模式名称
     *
     * @param key 数据源信息
     */
    @Override
    public List<String> listAllDatabaseSchemas(String key) {
        // Unlike listAllDatabaseNames, the data source is looked up by key first; schema listing
        // then uses the same PostgreSQL-family gate and the same open, cast and close sequence.
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(key);
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType());
        if (dataSourceTypeEnum == DataSourceTypeEnum.PostgreSql
                || dataSourceTypeEnum == DataSourceTypeEnum.KingBase
                || dataSourceTypeEnum == DataSourceTypeEnum.Highgo
                || dataSourceTypeEnum == DataSourceTypeEnum.HighgoSecurity
                || dataSourceTypeEnum == DataSourceTypeEnum.GaussDB) {
            IFeatureWorkspace workspace = null;
            try {
                workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
                Assert.notNull(workspace, "数据源连接失败！");

                // 获取模式名称
                IPgWorkspace pgWorkspace = (IPgWorkspace) workspace;
                return pgWorkspace.getSchemaNames();
            } finally {
                // 关闭工作空间
                if (workspace != null) {
                    workspace.close();
                }
            }
        }
        throw new RuntimeException("不支持的类型：" + dataSourceTypeEnum);
    }

    /**
     * 获取数据源详细信息
     *
     * @param key 数据源KEY
     */
    @Override
    public DatabaseDTO getDatabaseDetail(String key) {
        // Returns null rather than throwing when the key resolves to a data source that is not a
        // DatabaseDTO; several callers pass this result straight on to openGeoDatabase.
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(key);
        if(dataSourceDTO instanceof DatabaseDTO){
            return (DatabaseDTO) dataSourceDTO;
        }
        return null;
    }

    /**
     * 获取所有数据集（含要素数据集中要素类）
     *
     * @param dataSourceDTO
     * @return
     */
    @Override
    public List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO) {
        // Converts each dataset the workspace reports and skips those for which GeoDatasetUtil
        // returns null. Stored metadata is filled while the workspace is still open.
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        List<SimpleDatasetDTO> datasetDTOS = new ArrayList<>();
        try {
            List<IGeoDataset> datasets = workspace.getDatasets();
            for (IGeoDataset dataset : datasets) {
                SimpleDatasetDTO datasetDTO = GeoDatasetUtil.getSimpleDatasetDTO(dataSourceDTO.getKey(), dataset);
                if (datasetDTO != null) {
                    datasetDTOS.add(datasetDTO);
                }
            }
            dataSourceManager.fillSimpleDatasetMeta(dataSourceDTO.getKey(), datasetDTOS);
        } finally {
            workspace.close();
        }
        // Permission filtering runs after the workspace is closed and works on the DTOs alone; its
        // return value replaces the list built above.
        datasetDTOS = dataSourceRightService.filterSimpleDatasets(dataSourceDTO.getKey(), datasetDTOS);
        return datasetDTOS;
    }

    /**
     * 查询地理数据集
     *
     * @param dsKey       数据源KEY
     * @param datasetTypes 数据集类型
     * @param featureTypes 要素类型
     * @param schema       数据模式
     * @param keyword      查询字段
     * @param pageIndex    当前页
     * @param rows         每页记录数
     * @return
     */
    @Override
    public DatasetPageList<SimpleDatasetDTO> listGeoDatasets(String dsKey,
                                                             List<GeoDatasetType> datasetTypes,
                                                             List<FeatureType> featureTypes,
                                                             String schema,
                                                             String keyword,
                                                             Integer pageIndex, Integer rows) {
        // Defaults useMetaTable to true, so a JDBC workspace keeps its metadata-table behaviour
        // for this overload.
        return listGeoDatasets(dsKey, datasetTypes, featureTypes, schema, true, keyword, pageIndex, rows);
    }

    /**
     * 查询地理数据集
     *
     * @param dsKey        数据源KEY
     * @param types        数据集类型
     * @param featureTypes 要素类型
     * @param schema       数据模式
     * @param useMetaTable 使用元数据表
     * @param keyword      查询字段
     * @param pageIndex    当前页
     * @param rows         每页记录数
     * @return
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DatasetPageList<SimpleDatasetDTO> listGeoDatasets(String dsKey,
                                                             List<GeoDatasetType> types,
                                                             List<FeatureType> featureTypes,
                                                             String schema,
                                                             Boolean useMetaTable,
                                                             String keyword,
                                                             Integer pageIndex, Integer rows) {
        // Builds one page in three stages. It first widens the type filter so that containers are
        // fetched, then filters by keyword and feature type while counting matches per type, and
        // finally applies rights, pages, converts to DTOs and attaches metadata and operation
        // rights. The total and the type counts describe the whole filtered set, not just the
        // page.
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            List<GeoDatasetType> filterTypes = null;
            if (types != null) {
                // Works on a copy, so the widening below leaves the caller's types list unchanged;
                // that original list is consulted again later to decide what was actually
                // requested.
                filterTypes = new ArrayList<>(types);
                // 查询要素类时获取其所在的要素数据集和组数据集
                if (filterTypes.contains(GeoDatasetType.FeatureClass)) {
                    // For types = [FeatureClass] the workspace query becomes [FeatureClass,
                    // FeatureDataset, GroupDataset], so feature classes nested inside containers
                    // can still be reached.
                    if (!filterTypes.contains(GeoDatasetType.FeatureDataset)) {
                        filterTypes.add(GeoDatasetType.FeatureDataset);
                    }
                    if (!filterTypes.contains(GeoDatasetType.GroupDataset)) {
                        filterTypes.add(GeoDatasetType.GroupDataset);
                    }
                }
                // 查询表格时获取其所在的组数据集
                if (filterTypes.contains(GeoDatasetType.Table) && !filterTypes.contains(GeoDatasetType.GroupDataset)) {
                    filterTypes.add(GeoDatasetType.GroupDataset);
                }
            }

            //默认使用数据元数据表，
            if (workspace instanceof JdbcWorkspace
                    && Boolean.FALSE.equals(useMetaTable)) {
                ((JdbcWorkspace) workspace).setUseMetaTable(false);
            }

            // By this point a JDBC workspace has been switched off its metadata table only if
            // useMetaTable was exactly Boolean.FALSE; null or TRUE leaves the workspace default.
            List<IGeoDataset> datasets;
            // PostgreSQL-family workspaces are asked for one schema, which is passed even when
            // null; other workspaces ignore the schema argument.
            if (workspace instanceof IPgWorkspace) {
                IPgWorkspace pgWorkspace = (IPgWorkspace) workspace;
                datasets = pgWorkspace.getDatasets(schema, filterTypes == null ? null : filterTypes.toArray(new GeoDatasetType[0]));
            } else {
                datasets = workspace.getDatasets(filterTypes == null ? null : filterTypes.toArray(new GeoDatasetType[0]));
            }

            // Seeds all six counters with zero, so the response always carries these keys even
            // when nothing matches; the null checks in the increments below cover dataset types
            // outside these six.
            Map<Integer, Integer> typeCount = new HashMap<>();
            typeCount.put(GeoDatasetType.FeatureDataset.getValue(), 0);
            typeCount.put(GeoDatasetType.GroupDataset.getValue(), 0);
            typeCount.put(GeoDatasetType.FeatureClass.getValue(), 0);
            typeCount.put(GeoDatasetType.MosaicDataset.getValue(), 0);
            typeCount.put(GeoDatasetType.Table.getValue(), 0);
            typeCount.put(GeoDatasetType.TableView.getValue(), 0);

            // 过滤关键字及要素类型
            List<IGeoDataset> resultGeoDatasets = new ArrayList<>();
            // 组数据集或要素数据集中的子数据集
            Map<IGeoDataset, List<IGeoDataset>> subGeoDatasetMap = new HashMap<>();
            // Containers, meaning feature datasets and group datasets, are judged through their
            // subsets, while every other dataset is judged directly by filterDataset.
            for (IGeoDataset dataset : datasets) {
                GeoDatasetType geoDatasetType = dataset.getType();
                List<IGeoDataset> subGeoDatasets = new ArrayList<>();
                if (geoDatasetType == GeoDatasetType.FeatureDataset || geoDatasetType == GeoDatasetType.GroupDataset) {
                    // 要素数据集 或 组数据集子数据集过滤
                    for (IGeoDataset subset : dataset.getSubsets()) {
                        // A subset is kept when it matches the keyword and feature types itself
                        // or, when no feature types are given, when its parent's name or alias
                        // matches the keyword. Example: with keyword "road" and a parent
                        // "transport" holding "roads" and "rivers", roads passes on its own name,
                        // while rivers fails both tests and is skipped.
                        if (!filterDataset(subset, featureTypes, keyword) &&
                                (!((featureTypes == null || featureTypes.size() == 0) && filterDataset(dataset, null, keyword)))){
                            continue;
                        }
                        //要素数据集及子类要素同时过滤时
                        if (types != null && !types.contains(dataset.getType()) && !types.contains(subset.getType())){
                            continue;
                        }
                        // Each kept subset is counted under its own type, so the type counts
                        // include nested datasets as well as top-level ones.
                        subGeoDatasets.add(subset);
                        typeCount.put(subset.getType().getValue(),
                                typeCount.get(subset.getType().getValue()) == null ? 1 : typeCount.get(subset.getType().getValue()) + 1);
                    }

                    // 要素数据库和组数据集的关键字统一放在第一层进行过滤
                    if (subGeoDatasets.size() > 0
                            || ((StringUtil.isEmptyOrWhiteSpace(keyword) || filterDatasetName(dataset, keyword))
                            && (featureTypes == null || featureTypes.size() <= 0)
                            && (types == null || types.contains(dataset.getType())))) {
                        // A container is listed when at least one subset survived, or when it
                        // qualifies by itself: an empty keyword or a matching name or alias, no
                        // feature-type filter, and either no types or its own type requested.
                        // Continuing the example, transport is kept because roads survived; an
                        // empty container whose name contains "road" is kept only when
                        // featureTypes is empty.
                        subGeoDatasetMap.put(dataset, subGeoDatasets);
                        resultGeoDatasets.add(dataset);
                        typeCount.put(geoDatasetType.getValue(),
                                typeCount.get(geoDatasetType.getValue()) == null ? 1 : typeCount.get(geoDatasetType.getValue()) + 1);
                    }
                } else {
                    // A dataset that is not a container must pass both the keyword test and the
                    // feature-type test; when feature types are given, only FeatureClass entries
                    // can pass.
                    if (filterDataset(dataset, featureTypes, keyword)) {
                        resultGeoDatasets.add(dataset);
                        typeCount.put(geoDatasetType.getValue(),
                                typeCount.get(geoDatasetType.getValue()) == null ? 1 : typeCount.get(geoDatasetType.getValue()) + 1);
                    }
                }
            }

            // Rights filtering also receives the subset map and the counters. The list it returns
            // replaces the filtered list, and the size of that list becomes the total.
            resultGeoDatasets = dataSourceRightService.filterGeoDatasets(dsKey, resultGeoDatasets, subGeoDatasetMap, typeCount);
            // Paging happens after all filtering, so pageIndex and rows select from the permitted
            // matches only; the DTO conversion below works on this one page.
            List<IGeoDataset> pageDatasets = new PageList<>(resultGeoDatasets, pageIndex, rows).getList();
            List<SimpleDatasetDTO> datasetDTOS = new ArrayList<>();
            for (IGeoDataset dataset : pageDatasets) {
                // Top-level entries use the three-argument overload with false, while subsets use
                // the two-argument one. A null DTO drops the entry from the page but does not
                // reduce the total.
                SimpleDatasetDTO datasetDTO = GeoDatasetUtil.getSimpleDatasetDTO(dataSourceDTO.getKey(), dataset, false);
                if (datasetDTO == null) {
                    continue;
                }
                // Only containers have an entry in subGeoDatasetMap, so plain datasets get no
                // subsets set. A container kept only on its own name gets an empty subset list.
                List<IGeoDataset> subGeoDatasets = subGeoDatasetMap.get(dataset);
                if (subGeoDatasets != null) {
                    List<SimpleDatasetDTO> subDatasetDTOs = new ArrayList<>();
                    for (IGeoDataset subset : subGeoDatasets) {
                        SimpleDatasetDTO subsetDTO = GeoDatasetUtil.getSimpleDatasetDTO(dsKey, subset);
                        if (subsetDTO != null) {
                            subDatasetDTOs.add(subsetDTO);
                        }
                    }
                    datasetDTO.setSubsets(subDatasetDTOs);
                }
                datasetDTOS.add(datasetDTO);
            }

            // Metadata and operation rights are attached while the workspace is still open, before
            // the finally block closes it.
            dataSourceManager.fillSimpleDatasetMeta(dsKey, datasetDTOS);
            datasetDTOS = dataSourceRightService.fillSimpleDatasetOperationRights(dataSourceDTO.getKey(), datasetDTOS);

            DatasetPageList<SimpleDatasetDTO> datasetPageList = new DatasetPageList<>();
            datasetPageList.setList(datasetDTOS);
            datasetPageList.setTotal((long) resultGeoDatasets.size());
            datasetPageList.setTypeCounts(typeCount);
            return datasetPageList;
        } finally {
            workspace.close();
        }
    }

    /**
     * Removes datasets the caller may not see. The per-kind listings call it after keyword
     * filtering and before paging, so each page and its total come from the visible list only.
     */
    private List<IGeoDataset> filterGeoDatasetsByDisplayRight(String dsKey, List<IGeoDataset> datasets){
        return dataSourceRightService.filterDisplayGeoDatasets(dsKey,datasets);
    }

    /**
     * 过滤关键字及要素类型
     *
     * @param geoDataset   数据集
     * @param featureTypes 要素类型
     * @param keyword      关键字
     * @return
     */
    private boolean filterDataset(IGeoDataset geoDataset, List<FeatureType> featureTypes, String keyword) {
        // The keyword is checked first. A non-empty featureTypes list then admits only feature
        // classes whose feature type appears in it, so tables, mosaics and containers always fail
        // when feature types are given; a null or empty list skips that test.
        if (!filterDatasetName(geoDataset, keyword)) {
            return false;
        }

        if (featureTypes != null && featureTypes.size() > 0) {
            if (geoDataset.getType() != GeoDatasetType.FeatureClass) {
                return false;
            }

            IFeatureClass featureClass = (IFeatureClass) geoDataset;
            if (!featureTypes.contains(featureClass.getFeatureType())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 过滤数据集名称
     *
     * @param geoDataset
     * @param keyword
     * @return
     */
    private boolean filterDatasetName(IGeoDataset geoDataset, String keyword) {
        // A blank or null keyword matches everything. Otherwise the trimmed keyword is matched as
        // a case-insensitive substring against the name, then against the alias if there is one;
        // for example, the keyword " Rd " matches the name "MainRD".
        if (StringUtil.isEmptyOrWhiteSpace(keyword)) {
            return true;
        }

        keyword = keyword.trim().toLowerCase();
        if (geoDataset.getName().toLowerCase().contains(keyword)) {
            return true;
        }
        if (geoDataset.getAliasName() != null
                && geoDataset.getAliasName().toLowerCase().contains(keyword)) {
            return true;
        }
        return false;
    }

    /**
     * 查询数据库所有矢量数据集
     *
     * @param dsKey           数据源KEY
     * @param featureTypes
     * @param schema
     * @param onlyWithoutRender 是否只返回没有渲染的
     * @param withDetail        返回具体信息
     * @param keyword           查询条件
     * @param pageIndex         页码
     * @param rows              单页个数
     * @return
     */
    @Override
    public PageList<FeatureClassDTO> listAllFeatureClass(String dsKey, List<FeatureType> featureTypes, String schema, Boolean onlyWithoutRender
            , Boolean withDetail, String keyword, Integer pageIndex, Integer rows) {
        // Collects feature classes across the data source, flattening feature and group datasets
        // into their subsets so that containers never appear in the result. The total counts what
        // is left after the keyword, feature-type, display-right and render filters, taken before
        // paging.
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            GeoDatasetType[] filterTypes = new GeoDatasetType[]{
                    GeoDatasetType.FeatureDataset,
                    GeoDatasetType.FeatureClass,
                    GeoDatasetType.GroupDataset};
            List<IGeoDataset> datasets;
            // A schema is used only when it is non-empty and the workspace is PostgreSQL-family;
            // otherwise the whole workspace is searched.
            if (StringUtil.isNotEmpty(schema) && workspace instanceof IPgWorkspace) {
                datasets = ((IPgWorkspace) workspace).getDatasets(schema, filterTypes);
            } else {
                datasets = workspace.getDatasets(filterTypes);
            }

            List<IGeoDataset> resultDatasets = new ArrayList<>();
            for (IGeoDataset dataset : datasets) {
                if (dataset.getType() == GeoDatasetType.FeatureDataset
                        || dataset.getType() == GeoDatasetType.GroupDataset) {
                    for (IGeoDataset subset : dataset.getSubsets()) {
                        if (filterDataset(subset, featureTypes, keyword)) {
                            resultDatasets.add(subset);
                        }
                    }
                } else {
                    if (filterDataset(dataset, featureTypes, keyword)) {
                        resultDatasets.add(dataset);
                    }
                }
            }

            // Returns an empty page early when nothing matched. This check comes before the rights
            // filter, so a non-empty match list can still end up as an empty page further down.
            if (resultDatasets.size() == 0) {
                return new PageList<>();
            }

            // Sorting by name before paging keeps page boundaries consistent between calls;
            // datasets with equal names keep workspace order because List.sort is stable.
            resultDatasets.sort(Comparator.comparing(IGeoDataset::getName));
            resultDatasets = filterGeoDatasetsByDisplayRight(dsKey,resultDatasets);
            if (Boolean.TRUE.equals(onlyWithoutRender)) {
                // Excludes datasets whose ID appears among the data source's rendered-dataset IDs;
                // each ID is built with GeoDatasetUtil.getGeoDatasetId so that it can be compared
                // with those stored IDs.
                List<String> ids = dataSourceManager.getHasRenderDatasetIds(dsKey);
                resultDatasets = ListUtil.findAll(resultDatasets, d -> !ids.contains(GeoDatasetUtil.getGeoDatasetId(dsKey, d)));
            }
            List<IGeoDataset> pageDatasets = new PageList<>(resultDatasets, pageIndex, rows).getList();
            List<FeatureClassDTO> datasetDTOS = new ArrayList<>();
            // With detail, the full DTO is built from the data source and its data source
            // reference is then cleared, so the entries carry no connection description. Any DTO
            // that is not a FeatureClassDTO is dropped from the page.
            if (Boolean.TRUE.equals(withDetail)) {
                for (IGeoDataset geoDataset : pageDatasets) {
                    DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(dataSourceDTO, geoDataset);
                    if (datasetDTO instanceof FeatureClassDTO) {
                        datasetDTO.setDataSource(null);
                        datasetDTOS.add((FeatureClassDTO) datasetDTO);
                    }
                }
            } else {
                for (IGeoDataset geoDataset : pageDatasets) {
                    DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDTO(dsKey, geoDataset);
                    if (datasetDTO instanceof FeatureClassDTO) {
                        datasetDTOS.add((FeatureClassDTO) datasetDTO);
                    }
                }
            }

            // The raw List cast lets the FeatureClassDTO list be passed where the manager expects
            // DatasetDTO elements.
            dataSourceManager.fillDatasetMeta(dsKey, (List) datasetDTOS);

            // The total counts every filtered dataset, while the list holds only this page's
            // convertible entries.
            return new PageList<>(datasetDTOS, (long) resultDatasets.size());
        } finally {
            workspace.close();
        }
    }

    /**
     * 查询数据库所有镶嵌数据集
     *
     * @param dsKey           数据源KEY
     * @param schema
     * @param onlyWithoutRender 是否只返回没有渲染的
     * @param withDetail        返回具体信息
     * @param keyword           查询条件
     * @param pageIndex         页码
     * @param rows              单页个数
     * @return
     */
    @Override
    public PageList<MosaicDatasetDTO> listMosaicDataset(String dsKey, String schema, Boolean onlyWithoutRender, Boolean withDetail, String keyword,
                                                        Integer pageIndex, Integer rows) {
        // Follows the feature-class listing, limited to mosaic datasets and to keyword matching on
        // name or alias. There is no container flattening, no empty-result shortcut and no sort,
        // so the order is whatever the workspace returns.
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            List<IGeoDataset> datasets;
            if (StringUtil.isNotEmpty(schema) && workspace instanceof IPgWorkspace) {
                datasets = ((IPgWorkspace) workspace).getDatasets(schema, new GeoDatasetType[]{GeoDatasetType.MosaicDataset});
            } else {
                datasets = workspace.getDatasets(new GeoDatasetType[]{GeoDatasetType.MosaicDataset});
            }

            List<IGeoDataset> resultDatasets = new ArrayList<>();
            for (IGeoDataset dataset : datasets) {
                if (filterDatasetName(dataset, keyword)) {
                    resultDatasets.add(dataset);
                }
            }

            resultDatasets = filterGeoDatasetsByDisplayRight(dsKey,resultDatasets);
            if (Boolean.TRUE.equals(onlyWithoutRender)) {
                List<String> ids = dataSourceManager.getHasRenderDatasetIds(dsKey);
                resultDatasets = ListUtil.findAll(resultDatasets, d -> !ids.contains(GeoDatasetUtil.getGeoDatasetId(dsKey, d)));
            }
            List<IGeoDataset> pageDatasets = new PageList<>(resultDatasets, pageIndex, rows).getList();
            List<MosaicDatasetDTO> datasetDTOS = new ArrayList<>();
            if (Boolean.TRUE.equals(withDetail)) {
                for (IGeoDataset geoDataset : pageDatasets) {
                    DatasetDTO mosaicDatasetDTO = GeoDatasetUtil.getGeoDatasetDetail(dataSourceDTO, geoDataset);
                    if (mosaicDatasetDTO instanceof MosaicDatasetDTO) {
                        mosaicDatasetDTO.setDataSource(null);
                        datasetDTOS.add((MosaicDatasetDTO) mosaicDatasetDTO);
                    }
                }
            } else {
                for (IGeoDataset geoDataset : pageDatasets) {
                    DatasetDTO mosaicDatasetDTO = GeoDatasetUtil.getGeoDatasetDTO(dsKey, geoDataset);
                    if (mosaicDatasetDTO instanceof MosaicDatasetDTO) {
                        datasetDTOS.add((MosaicDatasetDTO) mosaicDatasetDTO);
                    }
                }
            }

            dataSourceManager.fillDatasetMeta(dsKey, (List) datasetDTOS);

            return new PageList<>(datasetDTOS, (long) resultDatasets.size());
        } finally {
            workspace.close();
        }
    }

    /**
     * 查询数据库所有表格数据集
     *
     * @param dsKey     数据源KEY
     * @param schema
     * @param withDetail 返回具体信息
     * @param keyword    查询条件
     * @param pageIndex  页码
     * @param rows       单页个数
     * @return
     */
    @Override
    public PageList<TableDatasetDTO> listAllTable(String dsKey, String schema, Boolean withDetail, String keyword, Integer pageIndex, Integer rows) {
        // Tables are taken both from the top level and from group datasets. Inside a group, only
        // subsets of type Table are kept, so other kinds stored in a group are ignored.
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            GeoDatasetType[] filterTypes = new GeoDatasetType[]{
                    GeoDatasetType.Table,
                    GeoDatasetType.GroupDataset};
            List<IGeoDataset> datasets;
            if (StringUtil.isNotEmpty(schema) && workspace instanceof IPgWorkspace) {
                datasets = ((IPgWorkspace) workspace).getDatasets(schema, filterTypes);
            } else {
                datasets = workspace.getDatasets(filterTypes);
            }

            List<IGeoDataset> resultDatasets = new ArrayList<>();
            for (IGeoDataset dataset : datasets) {
                if (dataset.getType() == GeoDatasetType.GroupDataset) {
                    for (IGeoDataset subset : dataset.getSubsets()) {
                        if (subset.getType() == GeoDatasetType.Table
                                && filterDatasetName(subset, keyword)) {
                            resultDatasets.add(subset);
                        }
                    }
                } else {
                    if (filterDatasetName(dataset, keyword)) {
                        resultDatasets.add(dataset);
                    }
                }
            }

            if (resultDatasets.size() == 0) {
                return new PageList<>();
            }
            resultDatasets.sort(Comparator.comparing(IGeoDataset::getName));
            resultDatasets = filterGeoDatasetsByDisplayRight(dsKey,resultDatasets);
            List<IGeoDataset> pageDatasets = new PageList<>(resultDatasets, pageIndex, rows).getList();
            List<TableDatasetDTO> datasetDTOS = new ArrayList<>();
            if (Boolean.TRUE.equals(withDetail)) {
                for (IGeoDataset geoDataset : pageDatasets) {
                    DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(dataSourceDTO, geoDataset);
                    if (datasetDTO instanceof TableDatasetDTO) {
                        datasetDTO.setDataSource(null);
                        datasetDTOS.add((TableDatasetDTO) datasetDTO);
                    }
                }
            } else {
                for (IGeoDataset geoDataset : pageDatasets) {
                    DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDTO(dsKey, geoDataset);
                    if (datasetDTO instanceof TableDatasetDTO) {

                        // TODO: 判断是否有渲染设置
                        datasetDTO.setHasRender(false);

                        datasetDTOS.add((TableDatasetDTO) datasetDTO);
                    }
                }
            }

            dataSourceManager.fillDatasetMeta(dsKey, (List) datasetDTOS);

            return new PageList<>(datasetDTOS, (long) resultDatasets.size());
        } finally {
            workspace.close();
        }
    }

    /**
     * 获取要素数据集下子要素类
     *
     * @param featureDatasetId 要素数据集id
     * @param withDetail       包含详细信息
     * @return
     */
    @Override
    public List<DatasetDTO> listSubFeatureClass(String featureDatasetId, Boolean withDetail) {
        // The dataset ID is decoded to find the data source and the container. Only the feature
        // dataset and group dataset types are opened; any other type leaves featureDataset null,
        // and the assertion then throws.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(featureDatasetId);
        String dsKey = datasetNameInfo.getDsKey();
        DataSourceDTO dataSourceDTO = this.getDatabaseDetail(dsKey);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            IGeoDataset featureDataset = null;
            if (datasetNameInfo.getType() == DatasetTypeEnum.FeatureDataset.getValue()) {
                featureDataset = workspace.openFeatureDataset(datasetNameInfo.getName());
            } else if (datasetNameInfo.getType() == DatasetTypeEnum.GroupDataset.getValue()) {
                featureDataset = workspace.openGroupDataset(datasetNameInfo.getName());
            }

            Assert.notNull(featureDataset, datasetNameInfo.getName() + "数据集打开失败！");
            List<DatasetDTO> datasetDTOS = new ArrayList<>();

            // With detail, each subset's full DTO is added with its data source cleared. Without
            // detail, subsets whose DTO is null are skipped.
            if (Boolean.TRUE.equals(withDetail)) {
                for (IGeoDataset geoDataset : featureDataset.getSubsets()) {
                    DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(dataSourceDTO, geoDataset);
                    datasetDTO.setDataSource(null);
                    datasetDTOS.add(datasetDTO);
                }
            } else {
                for (IGeoDataset geoDataset : featureDataset.getSubsets()) {
                    DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDTO(dsKey, geoDataset);
                    if(datasetDTO != null) {
                        datasetDTOS.add(datasetDTO);
                    }
                }
            }

            // Metadata is filled for the whole list before the workspace closes.
            dataSourceManager.fillDatasetMeta(dsKey,datasetDTOS);

            return datasetDTOS;
        } finally {
            workspace.close();
        }
    }

    /**
     * 获取数据集详细信息
     *
     * @param id 数据集编号
     */
    @Override
    public DatasetDTO getDatasetDetail(String id) {
        // Splits the ID into data source key, dataset type and name, then delegates to the
        // overload that opens the dataset.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DataSourceDTO dataSourceDTO = getDatabaseDetail(datasetNameInfo.getDsKey());

        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
        return getDatasetDetail(dataSourceDTO, datasetType, datasetNameInfo.getName());
    }

    /**
     * 获取数据集详细信息
     *
     * @param dataSourceDTO 数据源
     * @param datasetType   数据集类型
     * @param name          数据集名
     * @return
     */
    @Override
    public DatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, DatasetTypeEnum datasetType, String name) {
        // Opens the dataset by its converted type and name, builds the detail DTO and merges
        // stored metadata. For mosaics it also adds the catalog's ID and render settings.
        // Permission filtering is the last step and may return a different DTO.
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            GeoDatasetType geoDatasetType = GeoDatasetUtil.convertDatasetType(datasetType);
            IGeoDataset dataset = GeoDatasetUtil.openDataset(workspace, geoDatasetType, name);
            Assert.notNull(dataset, name + "数据集打开失败！");
            DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(dataSourceDTO, dataset);
            dataSourceManager.setDatasetMeta(datasetDTO);
            // 镶嵌数据集要获取catalog的渲染配置
            if (dataset.getType() == GeoDatasetType.MosaicDataset) {
                // Mosaic render settings are looked up under the catalog feature class's dataset
                // ID, which is derived here with the same ID scheme that is used for ordinary
                // datasets.
                IFeatureClass catalogFeatureClass = ((IMosaicDataset) dataset).getCatalog();
                String catalogDatasetId = GeoDatasetUtil.getGeoDatasetId(dataSourceDTO.getKey(), catalogFeatureClass);
                MosaicDatasetDTO mosaicDatasetDTO = (MosaicDatasetDTO) datasetDTO;
                mosaicDatasetDTO.setCatalogDatasetId(catalogDatasetId);
                mosaicDatasetDTO.setRangeRender(dataSourceManager.getDatasetRender(catalogDatasetId));
            }
            // The data source is attached after metadata is merged. The listing methods clear this
            // reference, while the detail view keeps it.
            datasetDTO.setDataSource(dataSourceDTO);

            // 组织资源ID
            datasetDTO.setResourceId(String.format("Atlas://数据资源/%s/%s/%s",
                    dataSourceDTO.getName(),
                    geoDatasetType.getDesc(),
                    dataset.getFullName()));

            datasetDTO = dataSourceRightService.filterDatasetDetail(dataSourceDTO.getKey(), datasetDTO);

            return datasetDTO;
        } finally {
            workspace.close();
        }
    }

    /**
     * 空间数据库工作空间数据集同步
     *
     * @param key    数据源key
     * @param schema
     */
    @Override
    public void synchronize(String key, String schema) {
        // A schema is synchronized on its own only for PostgreSQL-family workspaces given a
        // non-empty schema; otherwise the whole workspace is synchronized. The log entry is
        // written only after synchronization returns normally.
        DataSourceDTO dataSourceDTO = this.getDatabaseDetail(key);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");

        try {
            if (StringUtil.isNotEmpty(schema) && workspace instanceof IPgWorkspace) {
                ((IPgWorkspace) workspace).synchronize(schema);
            } else {
                workspace.synchronize();
            }
            sysLogService.addLog(LogEventIdConstants.Event_GeoDatabase, "同步空间数据库：" + dataSourceDTO.getName());
        } finally {
            workspace.close();
        }
    }

    /**
     * 单个空间数据集同步
     *
     * @param key     数据源key
     * @param datasetName 数据集名称
     */
    @Override
    public String synchronizeDataset(String key, String datasetName) {
        // The log entry is written before synchronization, so it records the attempt even if
        // synchronization then throws. Afterwards the dataset is reopened by name to produce its
        // ID, and null means it could not be opened.
        DataSourceDTO dataSourceDTO = this.getDatabaseDetail(key);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");

        try {
            sysLogService.addLog(100, "同步空间数据集：" + dataSourceDTO.getName() + "->" + datasetName);
            workspace.synchronizeDataset(datasetName);

            IGeoDataset geoDataset = workspace.openGeoDataset(datasetName);
            if(geoDataset == null){
                return null;
            }
            return GeoDatasetUtil.getGeoDatasetId(key, geoDataset);
        } finally {
            workspace.close();
        }
    }

    /**
     * 删除数据集
     *
     * @param id 数据集编号
     */
    @Override
    public void deleteDataset(String id) {
        // Order matters here. The before-delete event is published before the workspace opens, and
        // then the dataset is deleted in the database. Next, the dependent services and relation
        // records are removed for the subsets and for the dataset itself. The after-delete event
        // is published last, and only when every earlier step succeeded.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DataSourceDTO dataSourceDTO = this.getDatabaseDetail(datasetNameInfo.getDsKey());
        applicationEventPublisher.publishEvent(new DatasetBeforeDeleteEvent(this,id));

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            GeoDatasetType datasetType = GeoDatasetType.getByValue(datasetNameInfo.getType());
            IGeoDataset dataset = GeoDatasetUtil.openDataset(workspace, datasetType, datasetNameInfo.getName());
            Assert.notNull(dataset, datasetNameInfo.getName() + "数据集打开失败！");
            // A false return becomes an exception, so none of the cleanup below runs for a dataset
            // that was not deleted.
            if(!dataset.delete()){
                throw new RuntimeException(datasetNameInfo.getName() + "删除失败");
            }

            // 删除发布的服务及相关元数据
            if (dataset.getSubsets() != null) {
                // Published services and relation rows are removed under each subset's own ID, and
                // then again below under the container's ID.
                for (IGeoDataset subDataset : dataset.getSubsets()) {
                    String subId = GeoDatasetUtil.getGeoDatasetId(datasetNameInfo.getDsKey(), subDataset);
                    geoServerEngineService.deleteRelateService(subId);
                    datasetRelationDao.deleteByDatasetId(subId);
                }
            }
            // 镶嵌数据集需要删除关联缩略图
            if (datasetType == GeoDatasetType.MosaicDataset) {
                // Only mosaics have thumbnails removed, keyed by the dataset ID passed in.
                thumbService.deleteByDatasetId(id);
            }
            geoServerEngineService.deleteRelateService(id);
            datasetRelationDao.deleteByDatasetId(id);
            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("删除%s：%s > %s", datasetType.getDesc(), dataSourceDTO.getName(), dataset.getName()));
            applicationEventPublisher.publishEvent(new DatasetAfterDeleteEvent(this,id));
        } finally {
            workspace.close();
        }
    }

    /**
     * 修改数据集别名
     *
     * @param datasetId   数据集ID
     * @param geoDataset  数据集对象
     * @param aliasName   别名
     */
    @Override
    public void updateDatasetAliasName(String datasetId, IGeoDataset geoDataset, String aliasName) {
        // A blank alias is ignored rather than clearing the alias, and an unchanged alias does
        // nothing. When the dataset's workspace is a JDBC workspace running without its metadata
        // table, the alias goes into the "aliasName" key of the stored metadata detail JSON;
        // otherwise the alias is altered in the database.
        if(StringUtil.isEmptyOrWhiteSpace(aliasName)){
            return;
        }
        if(!StringUtil.equals(geoDataset.getAliasName(),aliasName)) {
            //跳过修改别名
            if (geoDataset.getWorkspace() instanceof JdbcWorkspace
                    && !((JdbcWorkspace) geoDataset.getWorkspace()).getUseMetaTable()) {
                DatasetMetaDTO datasetMetaDTO = dataSourceManager.getDatasetMeta(datasetId);
                if(datasetMetaDTO == null){
                    datasetMetaDTO = new DatasetMetaDTO();
                }
                JSONObject detailObject = new JSONObject();
                if(StringUtil.isNotEmpty(datasetMetaDTO.getDetail())){
                    // The existing detail JSON is parsed and extended, so other keys, such as the
                    // "fields" map written by updateDatasetFields, survive an alias change.
                    detailObject = JSONObject.parseObject(datasetMetaDTO.getDetail());
                }
                detailObject.put("aliasName",aliasName);
                datasetMetaDTO.setDetail(detailObject.toJSONString());
                dataSourceManager.saveDatasetMeta(datasetId,datasetMetaDTO);
            } else {
                geoDataset.alterAliasName(aliasName);
            }
        }
    }

    /**
     * 修改数据集
     *
     * @param datasetId   数据集ID
     * @param fieldsEditDTO 字段修改DTO
     */
    @Override
    public void updateDatasetFields(String datasetId, FieldsEditDTO fieldsEditDTO) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        String dsKey = datasetNameInfo.getDsKey();
        DataSourceDTO dataSourceDTO = this.getDatabaseDetail(dsKey);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");

        try {
            GeoDatasetType datasetType = GeoDatasetType.getByValue(datasetNameInfo.getType());
            String name = datasetNameInfo.getName();
            IGeoDataset dataset = GeoDatasetUtil.openDataset(workspace, datasetType, name);
            Assert.notNull(dataset, name + "数据集打开失败！");
            updateDatasetFields(dataset,fieldsEditDTO,dataSourceDTO);
        } finally {
            workspace.close();
        }
    }

    /**
     * 修改数据集字段
     *
     * @param dataset   数据集
     * @param fieldsEditDTO 字段修改DTO
     */
    @Override
    public void updateDatasetFields(IGeoDataset dataset,FieldsEditDTO fieldsEditDTO,DataSourceDTO dataSourceDTO){
        // Field edits apply to the catalog table for mosaics and to the dataset itself for tables
        // and feature classes; other kinds are rejected. Additions run first, then deletions, then
        // alias updates, so a name that appears in both the add list and the delete list ends up
        // deleted.
        ITable table = null;
        if (dataset instanceof IMosaicDataset) {
            table = (ITable) ((IMosaicDataset) dataset).getCatalog();
        } else if (dataset instanceof ITable) {
            table = (ITable) dataset;
        }
        if (table == null) {
            throw new UnsupportedOperationException(dataset.getType() + " 不支持的类型");
        }

        boolean fieldsChanged = false;
        boolean saveInMeta = false;
        // In metadata mode, meaning a JDBC workspace without its metadata table, alias changes are
        // kept in stored metadata instead of the database. Added and deleted fields change the
        // table structure in either mode.
        if(table.getWorkspace() instanceof JdbcWorkspace
                && !((JdbcWorkspace) table.getWorkspace()).getUseMetaTable()){
            saveInMeta = true;
        }

        // 新增字段
        if (fieldsEditDTO.getAddFields() != null) {
            for (FieldDTO addField : fieldsEditDTO.getAddFields()) {
                //已存在不处理
                if (table.getFields().findField(addField.getName()) != null) {
                    continue;
                }
                IField field = FieldUtil.convertField(addField);
                // A false return stops the edit with an exception, but fields already added during
                // this call stay added.
                if(!table.addField(field)){
                    throw new RuntimeException(String.format("字段[{%s}]新增失败", field.getName()));
                }
                fieldsChanged = true;
                sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("新增%s字段：%s > %s > %s", dataset.getType(), dataSourceDTO.getName(), dataset.getFullName(), addField.getName()));
            }
        }
        // 删除字段
        if (fieldsEditDTO.getDeleteFields() != null) {
            for (String delField : fieldsEditDTO.getDeleteFields()) {
                //不存在不处理
                if (table.getFields().findField(delField) == null) {
                    continue;
                }
                if(!table.deleteField(delField)){
                    throw new RuntimeException(String.format("字段[{%s}]删除失败", delField));
                }
                fieldsChanged = true;
                sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("删除%s字段：%s > %s > %s", dataset.getType(), dataSourceDTO.getName(), dataset.getFullName(), delField));
            }
        }
        // 修改字段
        if (fieldsEditDTO.getUpdateFields() != null) {
            for (FieldDTO editField : fieldsEditDTO.getUpdateFields()) {
                // 只能修改别名
                IField field = table.getFields().findField(editField.getName());
                // Unknown field names are ignored. When the requested alias equals the current
                // one, the field is neither altered nor logged, and fieldsChanged is not set.
                if (field != null) {
                    if(!field.getAliasName().equals(editField.getAliasName())){
                        if (!saveInMeta) {
                            if (!table.alterFieldAliasName(field.getName(), editField.getAliasName())) {
                                throw new RuntimeException(String.format("字段[{%s}]修改失败", field.getName()));
                            }
                            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("修改%s字段：%s > %s > %s", dataset.getType(), dataSourceDTO.getName(), dataset.getFullName(), editField.getName()));
                        }else{
                            // In metadata mode only the in-memory field's alias changes; it is
                            // saved by the metadata write that follows the loops.
                            field.setAliasName(editField.getAliasName());
                        }
                        fieldsChanged = true;
                    }
                }
            }
        }
        // Writes a complete name-to-alias map of every current field under "fields", replacing any
        // earlier map but keeping the other detail keys. Because additions and deletions also set
        // fieldsChanged, the map is rewritten after structural edits too. Example: fields id
        // (alias id) and name (alias Name) give {"id":"id","name":"Name"}.
        if (saveInMeta && fieldsChanged) {
            // The ID is recomputed from the open dataset, because this overload receives only the
            // dataset object.
            String datasetId = GeoDatasetUtil.getGeoDatasetId(dataSourceDTO.getKey(), dataset);
            DatasetMetaDTO datasetMetaDTO = dataSourceManager.getDatasetMeta(datasetId);
            if (datasetMetaDTO == null) {
                datasetMetaDTO = new DatasetMetaDTO();
            }
            JSONObject detailObject = new JSONObject();
            if (StringUtil.isNotEmpty(datasetMetaDTO.getDetail())) {
                detailObject = JSONObject.parseObject(datasetMetaDTO.getDetail());
            }
            JSONObject fieldsObject = new JSONObject();
            for (int i = 0; i < table.getFields().getFieldCount(); i++) {
                IField field = table.getFields().getField(i);
                fieldsObject.put(field.getName(), field.getAliasName());
            }
            detailObject.put("fields", fieldsObject);
            datasetMetaDTO.setDetail(detailObject.toJSONString());
            dataSourceManager.saveDatasetMeta(datasetId, datasetMetaDTO);
        }
    }

    /**
     * 字段模板文件导出
     *
     * @param datasetId 数据集id
     * @param request       请求
     * @param response      响应
     */
    @Override
    public void exportFields(String datasetId, HttpServletRequest request, HttpServletResponse response) {
        // The field list comes from getDatasetDetail, so the export reflects the stored metadata
        // and permission filtering applied there. Only table, feature class and mosaic DTOs have
        // fields to export.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        String dsKey = datasetNameInfo.getDsKey();
        DataSourceDTO dataSourceDTO = getDatabaseDetail(dsKey);

        DatasetDTO datasetDTO = getDatasetDetail(dataSourceDTO,
                DatasetTypeEnum.getByValue(datasetNameInfo.getType()), datasetNameInfo.getName());
        List<FieldDTO> fieldDTOS;
        if(datasetDTO instanceof TableDatasetDTO){
            fieldDTOS = ((TableDatasetDTO) datasetDTO).getFields();
        }else if(datasetDTO instanceof FeatureClassDTO){
            fieldDTOS = ((FeatureClassDTO) datasetDTO).getFields();
        }else if(datasetDTO instanceof  MosaicDatasetDTO){
            fieldDTOS = ((MosaicDatasetDTO) datasetDTO).getFields();
        }else{
            throw new RuntimeException("不支持的类型：" + datasetNameInfo.getType());
        }

        List<List<Object>> excelContents = new ArrayList<>();
        // Header row. Its six columns are in the order that loadFieldTemplateFile reads back by
        // position: name, alias, type, length, default value, nullable.
        excelContents.add(Arrays.asList("字段名称", "字段别名", "字段类型", "字段长度", "默认值", "是否可为空"));
        for (FieldDTO fieldDTO : fieldDTOS) {
            // OID and Shape fields are left out, so they never appear in a template built from
            // this export.
            if(FieldType.OID.getValue() == fieldDTO.getFieldType()
                    || FieldType.Shape.getValue() == fieldDTO.getFieldType()){
                continue;
            }
            // Length is written as text, and nullable is written as 否 only for an explicit false;
            // a null nullable is exported as 是, which matches the import rule that only 否 means
            // not nullable.
            excelContents.add(Arrays.asList(fieldDTO.getName(), fieldDTO.getAliasName(),
                    FieldUtil.getFieldTypeStr(FieldType.getByValue(fieldDTO.getFieldType())),
                    String.valueOf(fieldDTO.getLength()),
                    fieldDTO.getDefaultValue(),
                    Boolean.FALSE.equals(fieldDTO.getNullable()) ? "否" : "是"));
        }
        // The download file name is set before the workbook is written to the response stream; an
        // IOException from either step is wrapped with the dataset's short name.
        try {
            DownloadUtil.setDownloadFileName(datasetDTO.getName() + "-字段模板.xlsx", request, response);
            ExcelUtil.writeExcel(excelContents, response.getOutputStream());
        } catch (IOException e) {
            throw new RuntimeException(datasetNameInfo.getShortName() + "字段导出失败：" + e.getMessage(), e);
        }
    }

    /**
     * 读取字段模板文件
     *
     * @param file 模板文件
     * @return
     */
    @Override
    public List<FieldDTO> loadFieldTemplateFile(MultipartFile file) {
        try {
            // Reads all rows as lists of strings. Fewer than two rows, that is an empty sheet or a
            // header alone, gives an empty list.
            List<List<String>> excelContents = ExcelUtil.readExcelDataList(file.getInputStream(), null);
            List<FieldDTO> fieldList = new ArrayList<>();
            int rowCount = excelContents.size();
            if (rowCount < 2) {
                return fieldList;
            }
            // 首行是字段名描述信息
            for (int i = 1; i < rowCount; i++) {
                List<String> row = excelContents.get(i);
                FieldDTO field = new FieldDTO();
                if(row == null){
                    continue;
                }
                // Spaces are removed from anywhere in the name, not just trimmed, and rows with a
                // blank name are skipped; for example, "road name" becomes "roadname".
                String name = row.get(0);
                name = name.replace(" ","");
                if(StringUtil.isEmptyOrWhiteSpace(name)){
                    continue;
                }
                //字段名称
                field.setName(name);
                //字段别名
                String aliasName = row.size() > 1 ? row.get(1) : null;
                // Missing trailing cells fall back to defaults: alias "", a type resolved from an
                // empty string, length 0, default value null and nullable true.
                field.setAliasName(aliasName == null ? "" : aliasName);
                //字段类型
                String typeStr = row.size() > 2 ? row.get(2) : "";
                FieldType fieldType = FieldUtil.getFieldTypeByStr(typeStr);
                field.setFieldType(fieldType.getValue());
                //字段长度
                String lengthStr = row.size() > 3 ? row.get(3) : "";
                // A length that is not a number, such as "abc", is logged and stored as 0 instead
                // of failing the import.
                int length = 0;
                if(StringUtil.isNotEmpty(lengthStr)){
                    try{
                        length = Integer.parseInt(lengthStr);
                    }catch (Exception e){
                        log.error(lengthStr + "不是数值："  + e.getMessage());
                        length = 0;
                    }
                }
                field.setLength(length);
                //默认值
                String defaultValue = row.size() > 4 ? row.get(4) : null;
                field.setDefaultValue(defaultValue);
                //是否可以为空
                String nullable = row.size() > 5 ? row.get(5) : null;
                // Only the exact text 否 makes a field non-nullable; any other value, a blank cell
                // or a missing cell gives nullable true.
                field.setNullable(!"否".equals(nullable));
                fieldList.add(field);
            }
            return fieldList;
        } catch (IOException e) {
            throw new RuntimeException("字段模板文件读取失败：" + e.getMessage(), e);
        }
    }

    @Override
    public IFeatureWorkspace openGeoWorkspace(String key) {
        IFeatureWorkspace workspace;
        // The literal key "key" opens the application's own DataSource through
        // JdbcWorkspaceFactory, and any other key goes through the stored data source detail. The
        // workspace is returned open, so the caller owns it and must close it.
        if("key".equals(key)){
            workspace = (IFeatureWorkspace) JdbcWorkspaceFactory.openWorkspace(systemDataSource);
        }else {
            DataSourceDTO dataSourceDTO = getDatabaseDetail(key);
            workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        }
        Assert.notNull(workspace, "数据源连接失败！");
        return workspace;
    }

    /**
     * 计算数据集范围
     * @param datasetId
     * @return
     */
    @Override
    public ExtentDTO calculateExtent(String datasetId){
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        String dsKey = datasetNameInfo.getDsKey();
        DataSourceDTO dataSourceDTO = getDatabaseDetail(dsKey);
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            GeoDatasetType datasetType = GeoDatasetType.getByValue(datasetNameInfo.getType());
            IGeoDataset dataset = GeoDatasetUtil.openDataset(workspace, datasetType, datasetNameInfo.getName());
            Assert.notNull(dataset, datasetNameInfo.getName() + " 打开失败");
            // The log entry is written before the type check, so an unsupported type is logged
            // first and then rejected by default.
            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("计算%s范围：%s > %s",dataset.getType().getDesc(), dataSourceDTO.getName(),  dataset.getFullName()));
            // Feature classes and mosaics recompute their envelope and return it as an ExtentDTO.
            // Feature datasets and group datasets recompute each feature-class subset and return
            // null rather than a combined envelope.
            switch (dataset.getType()) {
                case FeatureClass -> {
                    IFeatureClass featureClass = (IFeatureClass) dataset;
                    IEnvelope envelope = featureClass.updateExtent();
                    return GeoDatasetUtil.toExtentDTO(envelope);
                }
                case MosaicDataset -> {
                    IMosaicDataset mosaicDataset = (IMosaicDataset) dataset;
                    IEnvelope envelope = mosaicDataset.updateExtent();
                    return GeoDatasetUtil.toExtentDTO(envelope);
                }
                case GroupDataset -> {
                    IGroupDataset groupDataset = (IGroupDataset)dataset;
                    // Subsets that are not feature classes, such as tables in a group, are
                    // skipped.
                    for(IGeoDataset subset : groupDataset.getSubsets()){
                        if(subset instanceof IFeatureClass){
                            IFeatureClass featureClass = (IFeatureClass) subset;
                            featureClass.updateExtent();
                        }
                    }
                    return null;
                }
                case FeatureDataset -> {
                    IFeatureDataset featureDataset = (IFeatureDataset)dataset;
                    for(IGeoDataset subset : featureDataset.getSubsets()){
                        if(subset instanceof IFeatureClass){
                            IFeatureClass featureClass = (IFeatureClass) subset;
                            featureClass.updateExtent();
                        }
                    }
                    return null;
                }
                default ->
                        throw new UnsupportedOperationException(dataset.getType() + " 不支持的类型");
            }
        } finally {
            workspace.close();
        }
    }

    @Override
    @SneakyThrows
    public DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO queryFilterDTO) {
        // The table-query check runs before any workspace is opened, so a rejected filter never
        // opens a connection.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);

        DatabaseDTO dataSourceDTO = getDatabaseDetail(datasetNameInfo.getDsKey());

        //表格SQL查询检查
        GeoTableQueryCheckUtil.checkTableSingleQuery(
                DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), queryFilterDTO);

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            // Defaults are filled into the filter before the before-query event, so listeners
            // receive the completed filter.
            SpatailQueryUtil.initDefaultQueryFilter(queryFilterDTO);

            applicationEventPublisher.publishEvent(new DatasetBeforeDataQueryEvent(this,queryFilterDTO));

            // Dispatch uses the type encoded in the ID, not the type of an opened dataset. Each
            // case opens the dataset through the matching typed call and asserts that it exists.
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            DataQueryResult result;
            switch (datasetType) {
                case FeatureClass -> {
                    IFeatureClass featureClass = workspace.openFeatureClass(datasetNameInfo.getName());
                    Assert.notNull(featureClass, datasetNameInfo.getName() + "数据集打开失败！");
                    result = SpatailQueryUtil.queryFeatureClass(featureClass, queryFilterDTO);
                }
                case Table ->{
                    ITable table = workspace.openTable(datasetNameInfo.getName());
                    Assert.notNull(table, datasetNameInfo.getName() + "数据集打开失败！");
                    result = SpatailQueryUtil.queryTable(table,queryFilterDTO);
                }
                case MosaicDataset -> {
                    IMosaicDataset mosaicDataset = workspace.openMosaicDataset(datasetNameInfo.getName());
                    Assert.notNull(mosaicDataset, datasetNameInfo.getName() + "数据集打开失败！");
                    // Mosaic queries run against the catalog feature class, and the result's name
                    // and alias are then overwritten so that the result is labelled with the
                    // mosaic rather than its catalog.
                    result = SpatailQueryUtil.queryFeatureClass(mosaicDataset.getCatalog(), queryFilterDTO);
                    result.setName(mosaicDataset.getName());
                    result.setAliasName(mosaicDataset.getAliasName());
                }
                case TableView -> {
                    ITableView tableView = workspace.openTableView(datasetNameInfo.getName());
                    Assert.notNull(tableView, datasetNameInfo.getName() + "数据集打开失败！");
                    // A table view is queried through the table path after a cast to ITable.
                    result = SpatailQueryUtil.queryTable((ITable) tableView,queryFilterDTO);
                }
                default -> {
                    throw new RuntimeException("不支持查询的数据集类型：" +datasetType);
                }
            }

            // The ID is the one the caller supplied. Permission filtering runs on the result
            // before the after-query event, so listeners see the filtered result.
            result.setId(datasetId);
            dataSourceRightService.filterQueryResult(datasetNameInfo.getDsKey(), datasetId, result);
            applicationEventPublisher.publishEvent(new DatasetAfterDataQueryEvent(this,result));

            return result;
        } finally {
            workspace.close();
        }
    }

    /**
     * 查询数据集数据
     * @param dsKey       数据源key
     * @param datasetName 数据集名称
     * @param queryFilterDTO      查询条件
     * @return
     */
    @Override
    @SneakyThrows
    public DataQueryResult queryGeoDataset(String dsKey, String datasetName, QueryFilterDTO queryFilterDTO)  {
        // An empty dsKey falls back to the default geodatabase, so dsKey is replaced with the
        // resolved key; the dataset ID built below must carry the real key.
        DataSourceDTO dataSourceDTO = getQueryDataSource(dsKey);
        dsKey = dataSourceDTO.getKey();

        //表格SQL查询检查
        GeoTableQueryCheckUtil.checkTableSingleQuery(
                DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), queryFilterDTO);

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            // The dataset is opened by name without a type, and SpatailQueryUtil.queryGeoDataset
            // handles whichever kind it turns out to be.
            IGeoDataset geoDataset = workspace.openGeoDataset(datasetName);
            Assert.notNull(geoDataset, datasetName + "数据集打开失败！");

            applicationEventPublisher.publishEvent(new DatasetBeforeDataQueryEvent(this,queryFilterDTO));

            //查询获取数据
            DataQueryResult result = SpatailQueryUtil.queryGeoDataset(geoDataset, queryFilterDTO);

            //设置数据集ID、名称、别名等信息
            String datasetId = GeoDatasetUtil.getGeoDatasetId(dsKey,geoDataset);
            // ID, name and alias are set from the opened dataset, overwriting whatever the query
            // utility put in the result.
            result.setId(datasetId);
            result.setName(geoDataset.getName());
            result.setAliasName(geoDataset.getAliasName());

            //权限过滤
            dataSourceRightService.filterQueryResult(dsKey,datasetId,result);
            applicationEventPublisher.publishEvent(new DatasetAfterDataQueryEvent(this,result));
            return result;
        } finally {
            workspace.close();
        }
    }

    /**
     * 查询数据集数据
     * @param datasetId       数据集id
     * @param queryFilterDTO      查询条件
     * @return
     */
    @Override
    @SneakyThrows
    public long queryDataCount(String datasetId, QueryFilterBasicDTO queryFilterDTO)  {
        // Counting publishes only the before-query event; no after-query event or permission
        // filter is applied to the returned number. Each case builds its filter against the same
        // object it then counts.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);

        DatabaseDTO dataSourceDTO = getDatabaseDetail(datasetNameInfo.getDsKey());

        //表格SQL查询检查
        GeoTableQueryCheckUtil.checkTableSingleQuery(
                DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), queryFilterDTO);

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            applicationEventPublisher.publishEvent(new DatasetBeforeDataQueryEvent(this,queryFilterDTO));

            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            long result;
            switch (datasetType) {
                case FeatureClass -> {
                    IFeatureClass featureClass = workspace.openFeatureClass(datasetNameInfo.getName());
                    Assert.notNull(featureClass, datasetNameInfo.getName() + "数据集打开失败！");
                    IQueryFilter filter = SpatailQueryUtil.buildQueryFilter(queryFilterDTO, featureClass);
                    result = featureClass.featureCount(filter);
                }
                case Table ->{
                    ITable table = workspace.openTable(datasetNameInfo.getName());
                    Assert.notNull(table, datasetNameInfo.getName() + "数据集打开失败！");
                    IQueryFilter filter = SpatailQueryUtil.buildQueryFilter(queryFilterDTO, table);
                    result = table.count(filter);
                }
                case MosaicDataset -> {
                    IMosaicDataset mosaicDataset = workspace.openMosaicDataset(datasetNameInfo.getName());
                    Assert.notNull(mosaicDataset, datasetNameInfo.getName() + "数据集打开失败！");
                    IQueryFilter filter = SpatailQueryUtil.buildQueryFilter(queryFilterDTO, mosaicDataset.getCatalog());
                    // Mosaic counts are taken on the catalog, and the filter is built against the
                    // catalog as well.
                    result = mosaicDataset.getCatalog().featureCount(filter);
                }
                case TableView -> {
                    ITableView tableView = workspace.openTableView(datasetNameInfo.getName());
                    Assert.notNull(tableView, datasetNameInfo.getName() + "数据集打开失败！");
                    IQueryFilter filter = SpatailQueryUtil.buildQueryFilter(queryFilterDTO, tableView);
                    result = ((ITable) tableView).count(filter);
                }
                default -> {
                    throw new RuntimeException("不支持查询的数据集类型：" +datasetType);
                }
            }
            return result;
        } finally {
            workspace.close();
        }
    }

    /**
     * 查询数据集数据
     * @param dsKey       数据源key
     * @param datasetName 数据集名称
     * @param queryFilterDTO      查询条件
     * @return
     */
    @Override
    @SneakyThrows
    public long queryDataCount(String dsKey, String datasetName, QueryFilterBasicDTO queryFilterDTO)  {
        // The type is read from the opened dataset rather than from an ID.
        DataSourceDTO dataSourceDTO = getQueryDataSource(dsKey);
        dsKey = dataSourceDTO.getKey();

        //表格SQL查询检查
        GeoTableQueryCheckUtil.checkTableSingleQuery(
                DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()), queryFilterDTO);

        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(workspace, "数据源连接失败！");
        try {
            IGeoDataset geoDataset = workspace.openGeoDataset(datasetName);
            Assert.notNull(geoDataset, datasetName + "数据集打开失败！");

            applicationEventPublisher.publishEvent(new DatasetBeforeDataQueryEvent(this,queryFilterDTO));

            IQueryFilter filter = SpatailQueryUtil.buildQueryFilter(queryFilterDTO, geoDataset);

            GeoDatasetType datasetType = geoDataset.getType();
            long result;
            switch (datasetType) {
                // Feature classes, tables and views share one count call through ITable, while
                // mosaics count the features of their catalog.
                case FeatureClass, Table, TableView -> {
                    result = ((ITable) geoDataset).count(filter);
                }
                case MosaicDataset -> {
                    IMosaicDataset mosaicDataset = (IMosaicDataset) geoDataset;
                    result = mosaicDataset.getCatalog().featureCount(filter);
                }
                default -> {
                    throw new RuntimeException("不支持查询的数据集类型：" +datasetType);
                }
            }

            return result;
        } finally {
            workspace.close();
        }
    }

    @Override
    public List<Object> queryDataFieldUniqValues(String datasetId, QueryFilterBasicDTO queryFilterDTO, Integer limit) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        // Decodes the ID into data source key and dataset name and delegates; the type part of the
        // ID is not used.
        return queryDataFieldUniqValues(datasetNameInfo.getDsKey(),datasetNameInfo.getName(),queryFilterDTO,limit);
    }

    @Override
    @SneakyThrows
    public List<Object> queryDataFieldUniqValues(String dsKey, String datasetName, QueryFilterBasicDTO queryFilterDTO, Integer limit) {
        // 参数校验
        DataSourceDTO dataSource = getQueryDataSource(dsKey);
        // dsKey is replaced with the resolved key in case the caller passed an empty one and the
        // default data source was used.
        dsKey = dataSource.getKey();

        GeoTableQueryCheckUtil.checkTableSingleQuery(
                DataSourceTypeEnum.getByValue(dataSource.getDataSourceType()), queryFilterDTO);

        // 数据源存在性验证
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSource);
        Assert.notNull(workspace, "数据源连接失败！");

        ICursor cursor = null;
        List<Object> results = new ArrayList<>();
        try {
            IGeoDataset geoDataset = workspace.openGeoDataset(datasetName);
            Assert.notNull(geoDataset, "数据集打开失败！");

            ITable table;
            // Feature classes, tables and views are read directly, while mosaics read distinct
            // values from their catalog table.
            switch (geoDataset.getType()) {
                case FeatureClass -> {
                    table = (ITable) geoDataset;
                }
                case Table, TableView -> {
                    table = (ITable) geoDataset;
                }
                case MosaicDataset -> {
                    IMosaicDataset mosaicDataset = (IMosaicDataset) geoDataset;
                    table = (ITable) mosaicDataset.getCatalog();
                }
                default -> {
                    throw new RuntimeException("不支持查询的数据集类型：" + geoDataset.getType());
                }
            }
            // getFields must hold a single field name here, because it is trimmed and looked up as
            // one field; a comma list such as "a,b" fails as an unknown field.
            String fieldName = queryFilterDTO.getFields();
            if (StringUtil.isEmptyOrWhiteSpace(fieldName)) {
                throw new RuntimeException("查询字段不能为空");
            }

            IField field = table.getFields().findField(fieldName.trim());
            if (field == null) {
                throw new RuntimeException(fieldName + "字段不存在");
            }

            // When a physical column name exists, it is double-quoted and used instead of the
            // logical name, which keeps its exact case in SQL. Example: logical name Name with
            // physical name NAME_1 yields distinct "NAME_1".
            if (field.getPhysicalName() != null && !field.getPhysicalName().isEmpty()) {
                fieldName = "\"" + field.getPhysicalName() + "\"";
            }

            // 查询
            applicationEventPublisher.publishEvent(new DatasetBeforeDataQueryEvent(this,queryFilterDTO));
            // The filter is built from the opened dataset, but the search runs on table, which is
            // the catalog for a mosaic. The subfields become "distinct <column>", so each row
            // holds one unique value in column 0, and limit caps how many rows are returned.
            IQueryFilter queryFilter = SpatailQueryUtil.buildQueryFilter(queryFilterDTO, geoDataset);
            queryFilter.setSubFields("distinct " + fieldName);
            queryFilter.setLimit(limit);
            cursor = table.searchRow(queryFilter);

            IRow row = cursor.nextRow();
            while (row != null) {
                results.add(row.getValue(0));
                // Each row is released as soon as its value has been copied; the cursor itself is
                // released in the finally block.
                row.release();
                row = cursor.nextRow();
            }
        } catch (Exception e) {
            log.error(dataSource.getName() + "->" + datasetName);
            throw new RuntimeException(datasetName + "查询失败！" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
        return results;
    }

    /**
     * 按ObjectId查询要素
     * @param datasetId
     * @param objectId
     * @param fields
     * @param returnGeometry
     * @return
     */
    @Override
    public DataQueryResult queryByObjectId(String datasetId, Object objectId,
                                           String fields, Boolean returnGeometry) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        // Decodes the ID and delegates to the overload that takes a key and a name.
        return queryByObjectId(datasetNameInfo.getDsKey(), datasetNameInfo.getName(), objectId, fields, returnGeometry);
    }

    /**
     * 按ObjectId查询要素
     * @param dsKey
     * @param datasetName
     * @param objectId
     * @param fields
     * @param returnGeometry
     * @return
     */
    @Override
    @SneakyThrows
    public DataQueryResult queryByObjectId(String dsKey, String datasetName, Object objectId,
                                           String fields, Boolean returnGeometry) {
        // Fetches one row by object ID and builds a result with at most one entry. Feature classes
        // and mosaics take the shape field from the class, while tables and views scan their
        // fields for the first one of type Shape.
        DataSourceDTO dataSource = getQueryDataSource(dsKey);
        dsKey = dataSource.getKey();
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSource);
        Assert.notNull(workspace, "数据源连接失败！");

        try {
            IGeoDataset geoDataset = workspace.openGeoDataset(datasetName);
            Assert.notNull(geoDataset, "数据集打开失败！");

            ITable table;
            String shapeField = null;
            switch (geoDataset.getType()) {
                case FeatureClass -> {
                    table = (ITable) geoDataset;
                    shapeField = ((IFeatureClass) geoDataset).getShapeFieldName();
                }
                case MosaicDataset -> {
                    IMosaicDataset mosaicDataset = (IMosaicDataset) geoDataset;
                    table = (ITable) mosaicDataset.getCatalog();
                    shapeField = mosaicDataset.getCatalog().getShapeFieldName();
                }
                case Table, TableView -> {
                    table = (ITable) geoDataset;

                    //获取shape字段
                    for(IField fld : table.getFields()){
                        if(fld.getFieldType() == FieldType.Shape){
                            shapeField = fld.getName();
                            break;
                        }
                    }

                    // When a view reports no OID field but has a column named vid, the lookup
                    // becomes a condition query on vid and returns from here. Quotes in the ID are
                    // doubled, so a'b gives vid = 'a''b'. This path applies the permission filter
                    // but publishes no after-query event.
                    String oidFieldName = table.getOidFieldName();
                    if (oidFieldName == null && (table.getType() == GeoDatasetType.TableView)) {
                        //视图查询检查是否存在vid字段
                        IField fld = table.getFields().findField("vid");
                        if (fld != null) {
                            oidFieldName = "vid";
                            QueryFilterDTO queryFilterDTO = new QueryFilterDTO();
                            queryFilterDTO.setFields(fields);
                            queryFilterDTO.setReturnGeometry(returnGeometry);
                            queryFilterDTO.setCondition(String.format("%s = '%s'", oidFieldName,
                                    String.valueOf(objectId).replace("'", "''")));

                            GeoTableQueryCheckUtil.checkTableSingleQuery(
                                    DataSourceTypeEnum.getByValue(dataSource.getDataSourceType()), queryFilterDTO);

                            DataQueryResult result = SpatailQueryUtil.queryTable(table,queryFilterDTO);

                            //设置数据集ID
                            String datasetId = GeoDatasetUtil.getGeoDatasetId(dsKey,geoDataset);
                            result.setId(datasetId);

                            //权限过滤
                            dataSourceRightService.filterQueryResult(dsKey,datasetId,result);
                            return result;
                        }
                    }
                }
                default -> {
                    throw new RuntimeException("不支持查询的数据集类型：" + geoDataset.getType());
                }
            }

            // The arrow switch does not fall through. Tables and views that did not return above
            // arrive here together with feature classes and mosaics, with table and shapeField
            // set, and only other kinds reach default.
            DataQueryResult queryResult = new DataQueryResult();
            String datasetId = GeoDatasetUtil.getGeoDatasetId(dsKey,geoDataset);
            queryResult.setId(datasetId);
            queryResult.setName(table.getName());
            queryResult.setAliasName(table.getAliasName());
            queryResult.setData(new ArrayList<>());

            List<String> selectFields = new ArrayList<>();
            List<ReturnField> attFields = new ArrayList<>();
            // returnGeometry is passed as both the geometry flag and the extent flag, so geometry
            // and extent are requested together; the chosen fields fill selectFields and
            // attFields.
            SpatailQueryUtil.getFilterFields(table, shapeField, returnGeometry,
                    returnGeometry, fields, selectFields, attFields);
            queryResult.setFields(attFields);

            // getRow fetches by OID; when no row is found, data stays an empty list instead of the
            // call failing.
            IRow row = table.getRow(objectId);
            if(row != null){
                FeatureResult featureResult = SpatailQueryUtil.convertRow(row,attFields);

                if (returnGeometry && shapeField != null) {
                    IGeometry geo = null;
                    // Geometry comes from the feature when the row is an IFeature, and otherwise
                    // from the shape column's value if that value is an IGeometry. It is returned
                    // as WKT, with its envelope as the extent.
                    if(row instanceof IFeature){
                        geo = ((IFeature)row).getGeometry();
                    }else {
                        Object value = row.getValue(shapeField);
                        if(value instanceof IGeometry){
                            geo = (IGeometry) value;
                        }
                    }
                    if(geo != null) {
                        featureResult.setGeometry(geo.toWkt());
                        featureResult.setExtent(GeoDatasetUtil.toExtentDTO(geo.getEnvelope()));
                    }
                }

                queryResult.getData().add(featureResult);
            }

            //权限过滤
            dataSourceRightService.filterQueryResult(dsKey,datasetId,queryResult);

            applicationEventPublisher.publishEvent(new DatasetAfterDataQueryEvent(this,queryResult));

            return queryResult;
        } finally {
            workspace.close();
        }
    }

    /**
     * 统计查询
     * @param dsKey
     * @param datasetName
     * @param statFilter
     * @return
     */
    @Override
    @SneakyThrows
    public List<StatQueryResultDTO> queryDataStatistics(String dsKey, String datasetName, StatQueryFilterDTO statFilter) {
        // Checks the method and the field list before connecting. The query selects aggregate
        // expressions aliased <field>_value plus any group-by columns, and each result row becomes
        // one StatQueryResultDTO holding its group values and rounded statistic values.
        StatMethodEnum statMethod = StatMethodEnum.getByValue(statFilter.getStatMethod());
        if(statMethod == null){
            throw new RuntimeException("不支持的统计方法");
        }

        if(StringUtil.isEmptyOrWhiteSpace(statFilter.getFields())){
            throw new RuntimeException("统计字段不能为空！");
        }

        DataSourceDTO dataSource = getQueryDataSource(dsKey);
        dsKey = dataSource.getKey();
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSource);
        Assert.notNull(workspace, "数据源连接失败！");

        try {
            IGeoDataset dataset = workspace.openGeoDataset(datasetName);
            Assert.notNull(dataset, datasetName + "打开失败！");

            // Mosaics are summarised through their catalog. Anything that is neither a mosaic nor
            // an ITable leaves table null and fails the assertion below.
            ITable table = null;
            if(dataset.getType() == GeoDatasetType.MosaicDataset){
                IMosaicDataset mosaicDataset = (IMosaicDataset) dataset;
                table = (ITable) mosaicDataset.getCatalog();
            }else if(dataset instanceof ITable){
                table = (ITable) dataset;
            }

            Assert.notNull(table, "数据集打开失败！");

            // 数据验证
            List<String> statFieldNames = StringUtil.split(statFilter.getFields(),",",f -> f.trim());
            // Field names are split on commas and trimmed, and every name must exist. The trimmed
            // names are kept for reading the _value columns back later.
            List<IField> statFields = new ArrayList<>();
            for(String fldName : statFieldNames){
                IField fld = table.getFields().findField(fldName);
                if(fld == null){
                    throw new RuntimeException(fldName +"字段不存在！");
                }
                statFields.add(fld);
            }

            // 统计方法处理
            String queryStr;
            // Each method maps to an SQL aggregate template with one %s for the column;
            // UniqueNumber counts distinct values.
            switch (statMethod) {
                case Number -> {
                    queryStr = "Count(%s)";
                }
                case Sum -> {
                    queryStr = "Sum(%s)";
                }
                case Max -> {
                    queryStr = "Max(%s)";
                }
                case Min -> {
                    queryStr = "Min(%s)";
                }
                case Average -> {
                    queryStr = "Avg(%s)";
                }
                case UniqueNumber -> {
                    queryStr = "Count(distinct %s)";
                }
                default -> {
                    throw new RuntimeException("不支持的统计方法");
                }
            }

            List<String> queryFieldList = new ArrayList<>();
            for(IField statField : statFields){
                String queryName = statField.getName();
                if(statField.getPhysicalName() != null
                        && !statField.getPhysicalName().isEmpty()){
                    queryName = "\"" + statField.getPhysicalName() + "\"";
                }
                // Builds, for example, Sum(pop) as pop_value; with a physical name it becomes
                // Sum("POP_1") as pop_value, so the alias always uses the logical name.
                queryFieldList.add(String.format(queryStr + " as %s_value",queryName,statField.getName()));
            }

            // 处理分组
            String groupByFields = null;
            List<String> groupFields = null;
            // Group-by fields are checked like the statistic fields and appended to the select
            // list, so each group key is returned alongside the aggregates.
            if(!StringUtil.isEmptyOrWhiteSpace(statFilter.getGroupBy())){
                groupFields = StringUtil.split(statFilter.getGroupBy(),",",f -> f.trim());
                List<String> groupQueryField = new ArrayList<>();
                for(String grpField : groupFields){
                    IField fld = table.getFields().findField(grpField);
                    if(fld == null){
                        throw new RuntimeException(grpField + "字段不存在！");
                    }

                    String fieldName = fld.getName();
                    if(fld.getPhysicalName() != null
                            && !fld.getPhysicalName().isEmpty()){
                        fieldName = "\"" + fld.getPhysicalName() + "\"";
                    }
                    groupQueryField.add(fieldName);
                }

                groupByFields = String.join(",",groupQueryField);
                queryFieldList.addAll(groupQueryField);
            }

            String queryFields = String.join(",",queryFieldList);
            // The caller's filter has its fields overwritten with the composed select list before
            // the table-query check, so the check inspects the SQL actually sent. Example: fields
            // "pop, area", method Sum and groupBy "city" give Sum(pop) as pop_value,Sum(area) as
            // area_value,city.
            statFilter.setFields(queryFields);

            //检查过滤条件
            GeoTableQueryCheckUtil.checkTableSingleQuery(
                    DataSourceTypeEnum.getByValue(dataSource.getDataSourceType()), statFilter);

            // 执行查询
            applicationEventPublisher.publishEvent(new DatasetBeforeDataQueryEvent(this,statFilter));
            SpatialQueryFilter queryFilter = SpatailQueryUtil.buildQueryFilter(statFilter, table);
            queryFilter.setSubFields(queryFields);
            queryFilter.setLimit(statFilter.getLimitCount());

            // A timeout is applied only to JDBC workspaces and only when it is positive; a null or
            // zero timeout leaves the workspace default.
            if(workspace instanceof JdbcWorkspace
                    && statFilter.getQueryTimeout() != null
                    && statFilter.getQueryTimeout() > 0){
                ((JdbcWorkspace) workspace).setQueryTimeout(statFilter.getQueryTimeout());
            }

            // The group by clause is carried in the postfix clause. orderBy is appended only when
            // grouping exists, so it is ignored for ungrouped statistics; an example postfix is "
            // group by city order by pop_value desc".
            if(!StringUtil.isEmptyOrWhiteSpace(groupByFields)){
                String postfix = String.format(" group by %s",groupByFields);
                if(!StringUtil.isEmptyOrWhiteSpace(statFilter.getOrderBy())){
                    postfix += " order by " + statFilter.getOrderBy();
                }
                queryFilter.setPostfixClause(postfix);
            }

            List<StatQueryResultDTO> statResult = new ArrayList<>();

            ICursor cursor = null;
            try {
                cursor = table.searchRow(queryFilter);
                IRow row = cursor.nextRow();
                while (row != null) {
                    // 分组字段值
                    Map<String,String> groupValues = new LinkedHashMap<>();
                    // Group values are read by the field names as given and converted to strings,
                    // with null becoming "". The LinkedHashMap keeps them in groupBy order.
                    if(groupFields != null) {
                        for (String grpField : groupFields) {
                            Object groupObject = row.getValue(grpField);
                            String group = groupObject == null ? "" : groupObject.toString();
                            groupValues.put(grpField,group);
                        }
                    }

                    // 统计值
                    Map<String,Double> statValues = new LinkedHashMap<>();
                    for (String statField : statFieldNames) {
                        String keyName = statField + "_value";
                        Object value = row.getValue(keyName);
                        // A null aggregate becomes 0. Values are rounded half-up to the requested
                        // precision through a BigDecimal built from the value's text; for example,
                        // 2.675 at precision 2 becomes 2.68, and a null Sum becomes 0.0.
                        BigDecimal decimal = new BigDecimal(value == null ? "0" : value.toString());
                        decimal = decimal.setScale(statFilter.getPrecision(), BigDecimal.ROUND_HALF_UP);
                        statValues.put(statField,decimal.doubleValue());
                    }

                    StatQueryResultDTO item = new StatQueryResultDTO();
                    item.setGroups(groupValues);
                    item.setValues(statValues);
                    statResult.add(item);

                    row.release();
                    row = cursor.nextRow();
                }
                return statResult;
            }catch (Exception e){
                //处理超时异常，超时SQLSTATE代码：57014
                if (e instanceof SQLException) {
                    // Only an exception that is itself a SQLException with that state is reported
                    // as a timeout. Any other exception, including one that wraps a SQLException,
                    // becomes a general failure with its cause attached.
                    String sqlState = ((SQLException) e).getSQLState();
                    if("57014".equals(sqlState)){
                        log.error("查询统计失败！",e);
                        throw new RuntimeException("查询统计超时！");
                    }
                }
                throw new RuntimeException("查询统计失败！",e);
            } finally {
                if (cursor != null) {
                    cursor.release();
                }
            }
        } finally {
            workspace.close();
        }
    }

    /**
     * 缓冲区分析
     *
     * @param dsKey
     * @param bufferAnalyseFilter
     * @return
     */
    @Override
    @SneakyThrows
    public DataQueryResult bufferAnalyse(String dsKey, BufferAnalyseFilterDTO bufferAnalyseFilter) {
        // Finds source features related to buffers around the features of a second class, using a
        // hand-built SQL join with PostGIS-style ST_ functions. Only the PostgreSQL-family types
        // are handled; every other type falls out of the switch to the exception at the end.
        DataSourceDTO dataSourceDTO = getQueryDataSource(dsKey);
        dsKey = dataSourceDTO.getKey();

        //表格SQL查询检查
        DataSourceTypeEnum dataSourceType = DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType());
        GeoTableQueryCheckUtil.checkTableSingleQuery(dataSourceType, bufferAnalyseFilter);

        switch (dataSourceType) {
            case PostgreSql, KingBase, Highgo, HighgoSecurity, GaussDB -> {
                IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
                Assert.notNull(workspace, "数据源连接失败！");
                try {
                    IFeatureClass srcFeatureClass = workspace.openFeatureClass(bufferAnalyseFilter.getSrcDatasetName());
                    Assert.notNull(srcFeatureClass, bufferAnalyseFilter.getSrcDatasetName() + "数据集打开失败！");

                    IFeatureClass bufferFeatureClass = workspace.openFeatureClass(bufferAnalyseFilter.getBufferDatasetName());
                    Assert.notNull(bufferFeatureClass, bufferAnalyseFilter.getBufferDatasetName() + "数据集打开失败！");

                    //距离单位处理，如果是地理坐标系，则缓冲距离由米转换为度
                    double bufferDistance = bufferAnalyseFilter.getBufferDistance().doubleValue();
                    // In a geographic reference system, the metre distance is divided by the
                    // length of one degree on a sphere of radius 6378137 m, about 111319.49 m.
                    // Example: 1000 m becomes 1000 × 360 / 40075016.69 ≈ 0.008983 degrees.
                    if(bufferFeatureClass.getSpatialReferenceSystem() != null
                            && bufferFeatureClass.getSpatialReferenceSystem().getType() == SpatialReferenceSystemType.Geographic){
                        bufferDistance = bufferDistance * 360.0 / (2.0 * Math.PI * 6378137.0);
                    }

                    SpatailQueryUtil.initDefaultQueryFilter(bufferAnalyseFilter);

                    //处理返回字段
                    List<String> selectFields = new ArrayList<>();
                    List<ReturnField> attFields = new ArrayList<>();
                    // Field selection uses the source class's schema; the two flags decide whether
                    // geometry and extent are returned.
                    SpatailQueryUtil.getFilterFields((ITable) srcFeatureClass,srcFeatureClass.getShapeFieldName(),
                            bufferAnalyseFilter.getReturnGeometry(), bufferAnalyseFilter.getReturnExtent(),
                            bufferAnalyseFilter.getFields(),selectFields,attFields);

                    DataQueryResult queryResult = new DataQueryResult();
                    queryResult.setId(GeoDatasetUtil.getGeoDatasetId(dsKey,srcFeatureClass));
                    queryResult.setName(srcFeatureClass.getName());
                    queryResult.setAliasName(srcFeatureClass.getAliasName());
                    queryResult.setData(new ArrayList<>());
                    queryResult.setFields(attFields);

                    // The relation enum's name is spliced into the SQL as part of ST_<relation>,
                    // so it is checked first to be plain ASCII letters and digits.
                    String relation = bufferAnalyseFilter.getRelation() == null ? null : bufferAnalyseFilter.getRelation().name();
                    if (!isSpatialFunctionName(relation)) {
                        throw new RuntimeException("不支持的空间关系：" + relation);
                    }

                    // Produces, for example, JOIN public.buf ON
                    // ST_Intersects(public.src.geom,ST_Buffer(public.buf.geom,0.008983)).
                    // toPlainString writes small degree values such as 8.983E-6 as 0.000008983, so
                    // the SQL always gets a plain decimal literal.
                    String joinSql = String.format("JOIN %s ON ST_%s(%s.%s,ST_Buffer(%s.%s,%s))",
                            bufferFeatureClass.getFullName(),
                            relation,
                            srcFeatureClass.getFullName(),
                            srcFeatureClass.getShapeFieldName(),
                            bufferFeatureClass.getFullName(),
                            bufferFeatureClass.getShapeFieldName(),
                            BigDecimal.valueOf(bufferDistance).toPlainString());

                    // 获取数量
                    if(bufferAnalyseFilter.getReturnCount()){
                        // The count uses the same join, so a source feature related to several
                        // buffer features is counted once for each matching pair, just as it
                        // appears in the page query.
                        Object count = workspace.queryScalar(String.format("select count(*) from %s %s",
                                srcFeatureClass.getFullName(),
                                joinSql));
                        queryResult.setTotal(Long.valueOf(count.toString()));
                    }

                    //获取结果集
                    String sql = String.format("select %s.* from %s %s limit %d offset %d",
                            srcFeatureClass.getFullName(),
                            srcFeatureClass.getFullName(),
                            joinSql,
                            bufferAnalyseFilter.getRows(),
                            bufferAnalyseFilter.getPageIndex() * bufferAnalyseFilter.getRows());
                    // The page uses limit rows and offset pageIndex × rows, so pageIndex is
                    // zero-based here: pageIndex 2 with rows 20 gives offset 40. Only the source
                    // table's columns are selected.
                    ICursor featureCursor = workspace.excuteQuerySql(sql);
                    try {
                        IRow feature = featureCursor.nextRow();
                        while(feature != null){
                            // Attribute values are converted for the chosen fields, and the shape
                            // column is read separately so that geometry and extent can each be
                            // included on their own flag.
                            FeatureResult featureResult = SpatailQueryUtil.convertRow(feature, attFields);
                            Object value = feature.getValue(srcFeatureClass.getShapeFieldName());
                            if (value instanceof IGeometry) {
                                IGeometry geo = (IGeometry) value;
                                if(bufferAnalyseFilter.getReturnGeometry()){
                                    featureResult.setGeometry(geo.toWkt());
                                }
                                if(bufferAnalyseFilter.getReturnExtent()){
                                    featureResult.setExtent(GeoDatasetUtil.toExtentDTO(geo.getEnvelope()));
                                }
                            }
                            queryResult.getData().add(featureResult);
                            feature.release();
                            feature = featureCursor.nextRow();
                        }
                    } finally {
                        if(featureCursor != null){
                            featureCursor.release();
                        }
                    }
                    // Permission filtering runs after the cursor is released and before the
                    // workspace closes; no query events are published on this path.
                    dataSourceRightService.filterQueryResult(dsKey, queryResult.getId(), queryResult);
                    return queryResult;
                } finally {
                    workspace.close();
                }
            }
        }
        throw new RuntimeException("不支持的数据源类型：" + dataSourceType);
    }

    private static boolean isSpatialFunctionName(String name) {
        // Accepts only non-empty names made entirely of ASCII letters and digits: "Intersects"
        // passes, while "Touches_" or a name containing a space fails. The c < 128 test shuts out
        // non-ASCII letters that Character.isLetterOrDigit would otherwise accept.
        if (name == null || name.isEmpty()) {
            return false;
        }
        return name.chars().allMatch(c -> c < 128 && Character.isLetterOrDigit(c));
    }

    private DataSourceDTO getQueryDataSource(String dsKey){
        DataSourceDTO dataSource;
        // An empty key selects the default GeoDatabase data source and fails at once when none is
        // configured; otherwise the geodatabase detail is looked up by key. Callers then use the
        // returned DTO's key as the effective key.
        if(StringUtil.isEmpty(dsKey)) {
            dataSource = dataSourceManager.getDefaultDataSource(DataStoreTypeEnum.GeoDatabase.getValue(), null);
            Assert.notNull(dataSource, "未配置默认数据源！");
        }else{
            dataSource = dataSourceManager.getGeoDatabaseDetail(dsKey);
        }
        return dataSource;
    }

}
