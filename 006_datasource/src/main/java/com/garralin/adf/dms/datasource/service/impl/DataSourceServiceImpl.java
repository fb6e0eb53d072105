/*
 * Manages stored data source connection records and routes dataset operations to the backend
 * service for each store type. Connection writes normalize the URL, check for duplicate names and
 * keys, encrypt the record through DataSourceParamsEncrypt and persist it with DsDataStoreDao
 * inside a transaction, and each create, update, delete or default change is followed by a system
 * log entry. Dataset operations parse a dataset id with DatasetUtil into a data source key, type
 * and name. They then load the data source detail through DataSourceManager and switch on its
 * store type to choose the backend. The set of store types each switch accepts differs by
 * operation, and any other type throws UnsupportedOperationException.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.license.LicenseCheckAnnotation;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dao.DsDataStoreDao;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.RasterDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableViewDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.encrypt.DataSourceParamsEncrypt;
import com.garralin.adf.dms.datasource.entity.DsDataStore;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.AtlasDataSourceService;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.service.GraphDatabaseService;
import com.garralin.adf.dms.datasource.service.ModelDatabaseService;
import com.garralin.adf.dms.datasource.service.TileDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.geosrv.ServiceType;

import java.lang.reflect.UndeclaredThrowableException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * 数据源服务
 */
@Service
@LicenseCheckAnnotation(moduleIds = {64001, 64100, 64600, 65044})
public class DataSourceServiceImpl implements DataSourceService {
    // Used only by getDatasetDetailWithoutException, which logs failures instead of propagating
    // them.
    private static final Logger log = LoggerFactory.getLogger(DataSourceServiceImpl.class);

    // Persists connection records keyed by the generated key string. It serves the name and key
    // duplicate checks, insert, update, delete and the default flag operations.
    @Resource
    private DsDataStoreDao dataStoreDao;
    // Lists and converts records, generates keys, loads data source details, clears passwords and
    // fills dataset metadata.
    @Resource
    private DataSourceManager dataSourceManager;
    // This service and the next several are per-store-type backends. Each switch below picks one
    // of them by DataStoreTypeEnum.
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private FileStorageService fileStorageService;
    @Resource
    private GeoServerEngineService geoServerEngineService;
    @Resource
    private TileDatabaseService tileDatabaseService;
    @Resource
    private DatumDatabaseService datumDatabaseService;
    @Resource
    private ModelDatabaseService modelDatabaseService;
    @Resource
    private GraphDatabaseService graphDatabaseService;
    @Resource
    private AtlasDataSourceService atlasDataSourceService;
    // Receives one entry from addSysLog per connection create, update, delete or default change.
    @Resource
    private SysLogService sysLogService;
    // Returns the entity to persist, so callers reassign their reference to the result before
    // inserting or updating.
    @Resource
    private DataSourceParamsEncrypt dataSourceParamsEncrypt;

    @Override
    public List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> dataStoreTypes,
                                              List<DataSourceTypeEnum> dataSourceTypes,
                                              String keyword) {
        // A null category leaves category filtering to the manager.
        return listDataSource(dataStoreTypes, dataSourceTypes, keyword, null);
    }

    @Override
    public List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> dataStoreTypes,
                                              List<DataSourceTypeEnum> dataSourceTypes,
                                              String keyword, String category) {
        return this.dataSourceManager.listDataSource(dataStoreTypes, dataSourceTypes, keyword, category);
    }

    @Override
    public boolean testConnect(DataSourceDTO dataSourceDTO) {
        // NoSQLDatabase and TileFileSource share the tile service. The boolean is whatever the
        // backend reports, and store types not listed throw.
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());
        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                return this.geoDatabaseService.testConnect(dataSourceDTO);
            case NoSQLDatabase:
            case TileFileSource:
                return this.tileDatabaseService.testConnect(dataSourceDTO);
            case FileStorageSystem:
                return this.fileStorageService.testConnect(dataSourceDTO);
            case ServiceServer:
                return this.geoServerEngineService.testConnect(dataSourceDTO);
            case DatumDatabase:
                return this.datumDatabaseService.testConnect(dataSourceDTO);
            case ModelDatabase:
                return this.modelDatabaseService.testConnect(dataSourceDTO);
            case GraphDatabase:
                return this.graphDatabaseService.testConnect(dataSourceDTO);
            case AtlasDataSource:
                return this.atlasDataSourceService.testConnect(dataSourceDTO);
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum);
        }
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public String addDataSource(DataSourceDTO dataSourceDTO) {
        //去掉首尾空格
        dataSourceDTO.setUrl(dataSourceDTO.getUrl() == null ? "" : dataSourceDTO.getUrl().trim());
        if (dataSourceDTO.getDataStoreType() == DataStoreTypeEnum.ServiceServer.getValue()) {
            dataSourceDTO.setUrl(StringUtil.trimEnd(dataSourceDTO.getUrl(), "/"));
        }
        // Path normalization drops "." and ".." segments. For example "/data/a/./../b" is stored
        // as "/data/b". Paths.get throws InvalidPathException on a string the platform cannot
        // parse.
        if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.ShareFolder.getValue()) {
            Path path = Paths.get(dataSourceDTO.getUrl()).normalize();
            dataSourceDTO.setUrl(path.toString());
        }
        // Names must be unique only within a category. This check runs before the blank-URL check,
        // so a duplicate name is reported first.
        if (this.dataStoreDao.selectByNameAndCategory(dataSourceDTO.getName(), dataSourceDTO.getCategory()).size() > 0) {
            throw new RuntimeException("连接名称已存在！");
        }
        if(StringUtil.isEmptyOrWhiteSpace(dataSourceDTO.getUrl())){
            throw new RuntimeException("连接参数不能为空！");
        }
        // The key is generated from the plain, unencrypted DTO, so it is computed before
        // encryption. Any existing record with the same key rejects the new connection.
        String key = this.dataSourceManager.generateDataSourceKey(dataSourceDTO);
        if (this.dataStoreDao.selectByPrimaryKey(key) != null) {
            throw new RuntimeException("数据源连接已存在");
        }

        DsDataStore dsDataStore = new DsDataStore();
        // Properties with matching names are copied. The default flag is then forced to false and
        // the key overwritten, so caller-supplied values for these are ignored.
        BeanUtils.copyProperties(dataSourceDTO, dsDataStore);
        dsDataStore.setIsDefault(ConstantsValue.FALSE_VALUE.shortValue());//默认为否
        dsDataStore.setKey(key);

        // Encryption happens after key generation and before insert. The returned entity is both
        // stored and logged.
        dsDataStore=dataSourceParamsEncrypt.encryptDataSource(dsDataStore);

        this.dataStoreDao.insert(dsDataStore);
        addSysLog("新增", dsDataStore);
        return key;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateDataSource(DataSourceDTO dataSourceDTO) {

        // Here the blank check precedes trimming, unlike in addDataSource, and the URL receives
        // the same trailing-slash and path normalization afterwards.
        if(StringUtil.isEmptyOrWhiteSpace(dataSourceDTO.getUrl())){
            throw new RuntimeException("连接参数不能为空！");
        }
        //去掉首尾空格
        dataSourceDTO.setUrl(dataSourceDTO.getUrl().trim());
        if (dataSourceDTO.getDataStoreType() == DataStoreTypeEnum.ServiceServer.getValue()) {
            dataSourceDTO.setUrl(StringUtil.trimEnd(dataSourceDTO.getUrl(), "/"));
        }
        if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.ShareFolder.getValue()) {
            Path path = Paths.get(dataSourceDTO.getUrl()).normalize();
            dataSourceDTO.setUrl(path.toString());
        }
        // Only name, URL, user name and password are taken from the DTO. Key, store type, source
        // type, category and default flag stay as stored, and the key is not regenerated even when
        // the URL changes.
        DsDataStore existDataStore = this.dataStoreDao.selectByPrimaryKey(dataSourceDTO.getKey());
        Assert.notNull(existDataStore, "数据源连接不存在！");
        // Uniqueness is checked only when the name changes, so saving a record under its own name
        // does not collide with itself. The lookup uses the DTO's category.
        if (!existDataStore.getName().equals(dataSourceDTO.getName())) {
            if (this.dataStoreDao.selectByNameAndCategory(dataSourceDTO.getName(), dataSourceDTO.getCategory()).size() > 0) {
                throw new RuntimeException("连接名称已存在！");
            }
        }
        // Exercises the new parameters before any field is modified. An exception thrown by the
        // backend aborts the update, and the transaction rolls back.
        this.testConnect(dataSourceDTO);

        existDataStore.setName(dataSourceDTO.getName());
        existDataStore.setUrl(dataSourceDTO.getUrl());
        existDataStore.setUserName(dataSourceDTO.getUserName());
        existDataStore.setPassword(dataSourceDTO.getPassword());

        existDataStore =dataSourceParamsEncrypt.encryptDataSource(existDataStore);

        this.dataStoreDao.updateByPrimaryKey(existDataStore);
        addSysLog("修改", existDataStore);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void deleteDataSource(String key, Boolean deleteBizInfo) {
        // Loading first makes a missing key fail through Spring's Assert with
        // IllegalArgumentException. It also keeps the record's name and types for the log entry
        // after the row is gone.
        DsDataStore dsDataStore = this.dataStoreDao.selectByPrimaryKey(key);
        Assert.notNull(dsDataStore, "数据源连接不存在！");

        this.dataStoreDao.deleteByPrimaryKey(key);

        addSysLog("删除", dsDataStore);
    }

    @Override
    public DataSourceDTO getDataSourceDetail(String key) {
        // Returns the detail with its password, and the dataset methods below pass it to the
        // backends.
        return this.dataSourceManager.getDataSourceDetail(key);
    }

    @Override
    public DataSourceDTO getDataSourceDetailWithoutPwd(String key) {
        return this.dataSourceManager.getDataSourceWithoutPassword(key);
    }

    @Override
    public DataSourceDTO getDefaultDataSource(Integer dataStoreType, Integer dataSourceType) {
        // Returns null when no record is flagged as default for this store and source type pair.
        DsDataStore dataStore = this.dataStoreDao.selectDefaultDataStore(dataStoreType, dataSourceType);
        if (dataStore != null) {
            return this.dataSourceManager.convertDataSource(dataStore);
        }
        return null;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setDefaultDataSource(String key, boolean isDefault) {
        // Turning a default on clears other defaults first, but turning it off only rewrites this
        // record's flag. TileFileSource is not listed and throws.
        DsDataStore dsDataStore = this.dataStoreDao.selectByPrimaryKey(key);
        Assert.notNull(dsDataStore, "数据源连接不存在！");

        DataStoreTypeEnum storeTypeEnum = DataStoreTypeEnum.getByValue(dsDataStore.getDataStoreType());
        switch (storeTypeEnum) {
            case GeoDatabase:
            case FileStorageSystem:
            case DatumDatabase:
            case ModelDatabase:
            case GraphDatabase:
            case AtlasDataSource:
                //地理数据库、文件存储系统、基础数据源、模型数据源、知识图谱数据源、地图图集设置默认时取消其他的默认
                if (isDefault) {
                    // A null data source type clears defaults across the whole store type, so at
                    // most one default exists per store type in this group.
                    this.dataStoreDao.cancelDefaultDataStore(storeTypeEnum.getValue(), null);
                }
                // Stores the integer flag form of isDefault for this key.
                this.dataStoreDao.setDefaultDataStore(key, ConstantsValue.integerValue(isDefault));
                break;
            case NoSQLDatabase:
            case ServiceServer:
                //NoSQL数据库、服务引擎设置默认时取消同数据源类型的其他默认
                if (isDefault) {
                    // Clearing is scoped to the record's own data source type. For example, two
                    // ServiceServer records with different source types can both stay default.
                    this.dataStoreDao.cancelDefaultDataStore(storeTypeEnum.getValue(), dsDataStore.getDataSourceType());
                }
                this.dataStoreDao.setDefaultDataStore(key, ConstantsValue.integerValue(isDefault));
                break;
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + storeTypeEnum);
        }
        addSysLog("设置默认", dsDataStore);
    }

    @Override
    public List<SimpleDatasetDTO> listDatasets(String dsKey) {
        // FileStorageSystem and GraphDatabase are not listed here and throw.
        DataSourceDTO dataSourceDTO = this.getDataSourceDetail(dsKey);
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());

        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                return this.geoDatabaseService.listDatasets(dataSourceDTO);
            case NoSQLDatabase:
            case TileFileSource:
                return this.tileDatabaseService.listDatasets(dataSourceDTO);
            case ServiceServer:
                return this.geoServerEngineService.listDatasets(dataSourceDTO);
            case DatumDatabase:
                return this.datumDatabaseService.listDatasets(dataSourceDTO);
            case ModelDatabase:
                return this.modelDatabaseService.listDatasets(dataSourceDTO);
            case AtlasDataSource:
                // The Atlas list passes through an unchecked raw cast, so its element types are
                // not checked at this point.
                return (List<SimpleDatasetDTO>) (List) this.atlasDataSourceService.listDatasets(dataSourceDTO);
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum);
        }
    }

    @Override
    public DatasetDTO getDatasetDetail(String id) {
        // The id carries the data source key, a type integer and the dataset name, and all three
        // steer the lookup below.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DataSourceDTO dataSourceDTO = this.getDataSourceDetail(datasetNameInfo.getDsKey());
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());
        // The same type integer is read as a DatasetTypeEnum for geo and file stores and as a
        // ServiceType for service servers.
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                return this.geoDatabaseService.getDatasetDetail(dataSourceDTO, datasetType, datasetNameInfo.getName());
            case NoSQLDatabase:
            case TileFileSource:
                return this.tileDatabaseService.getDatasetDetail(dataSourceDTO, datasetNameInfo.getName());
            case FileStorageSystem:
                return this.fileStorageService.getDatasetDetail(dataSourceDTO, datasetType, datasetNameInfo.getName());
            case ServiceServer:
                // Re-reads the parsed type integer as a service type rather than a dataset type.
                ServiceType serviceType = ServiceType.getByValue(datasetNameInfo.getType());
                return this.geoServerEngineService.getDatasetDetail(dataSourceDTO, serviceType, datasetNameInfo.getName());
            case DatumDatabase:
                return this.datumDatabaseService.getDatasetDetail(dataSourceDTO, datasetNameInfo.getName());
            case ModelDatabase:
                return this.modelDatabaseService.getDatasetDetail(dataSourceDTO, datasetNameInfo.getName());
            case AtlasDataSource:
                return this.atlasDataSourceService.getDatasetDetail(dataSourceDTO, datasetNameInfo.getName());
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum);
        }
    }

    @Override
    public DatasetDTO getDatasetDetail(String dsKey, String datasetName) {
        // Without a type in the input, the geo and service backends receive Unknown.
        // FileStorageSystem is not listed here and throws.
        DataSourceDTO dataSourceDTO = this.getDataSourceDetail(dsKey);
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());
        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                return this.geoDatabaseService.getDatasetDetail(dataSourceDTO, DatasetTypeEnum.Unknown, datasetName);
            case NoSQLDatabase:
            case TileFileSource:
                return this.tileDatabaseService.getDatasetDetail(dataSourceDTO, datasetName);
            case ServiceServer:
                return this.geoServerEngineService.getDatasetDetail(dataSourceDTO, ServiceType.Unknown, datasetName);
            case DatumDatabase:
                return this.datumDatabaseService.getDatasetDetail(dataSourceDTO, datasetName);
            case ModelDatabase:
                return this.modelDatabaseService.getDatasetDetail(dataSourceDTO, datasetName);
            case AtlasDataSource:
                return this.atlasDataSourceService.getDatasetDetail(dataSourceDTO, datasetName);
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum);
        }
    }

    @Override
    public DatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, DatasetTypeEnum datasetTypeEnum, String datasetName) {
        // Uses an already-loaded data source instead of reloading by key. Service servers always
        // get ServiceType.Unknown, whatever datasetTypeEnum says.
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());
        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                return this.geoDatabaseService.getDatasetDetail(dataSourceDTO, datasetTypeEnum, datasetName);
            case NoSQLDatabase:
            case TileFileSource:
                return this.tileDatabaseService.getDatasetDetail(dataSourceDTO, datasetName);
            case FileStorageSystem:
                return this.fileStorageService.getDatasetDetail(dataSourceDTO, datasetTypeEnum, datasetName);
            case ServiceServer:
                return this.geoServerEngineService.getDatasetDetail(dataSourceDTO, ServiceType.Unknown, datasetName);
            case DatumDatabase:
                return this.datumDatabaseService.getDatasetDetail(dataSourceDTO, datasetName);
            case ModelDatabase:
                return this.modelDatabaseService.getDatasetDetail(dataSourceDTO, datasetName);
            case AtlasDataSource:
                return this.atlasDataSourceService.getDatasetDetail(dataSourceDTO, datasetName);
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum);
        }
    }

    /**
     * 不带密码的数据集详情
     */
    @Override
    public DatasetDTO getDatasetDetailWithoutPwd(String id) {
        // Failures in getDatasetDetail propagate as exceptions. Only a null result returns null,
        // and otherwise the nested data source's password is cleared through the manager.
        DatasetDTO datasetDTO = this.getDatasetDetail(id);
        if (datasetDTO == null) {
            return null;
        }
        if (datasetDTO != null && datasetDTO.getDataSource() != null) {
            this.dataSourceManager.clearDataSourcePassword(datasetDTO.getDataSource());
        }

        return datasetDTO;
    }

    @Override
    public DatasetDTO getDatasetDetailWithoutException(String id) {
        // Works in two stages. If the id cannot be parsed, the result is a bare invalid DTO with
        // only the id and the message. Otherwise lookup failures are caught and turned into a
        // typed placeholder.
        DatasetNameInfo datasetNameInfo = null;
        try {
            datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        }
        catch (Exception exception) {
            log.error(id, exception);

            // No type, name or data source is known at this point, so only the id and error
            // message are set.
            DatasetDTO dataset = new DatasetDTO();
            dataset.setValid(false);
            dataset.setInvalidMessage(exception.getMessage());
            dataset.setId(id);

            return dataset;
        }
        String datasetName = datasetNameInfo.getName();

        DataSourceDTO dataSourceDTO = null;
        DatasetDTO dataset = null;
        String errorMsg = null;
        // Every exception raised while loading the data source or opening the dataset is caught
        // here. FileStorageSystem is not listed in this switch, so such datasets always end up as
        // an invalid placeholder.
        try {
            dataSourceDTO = this.getDataSourceDetail(datasetNameInfo.getDsKey());
            DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());
            switch (dataStoreTypeEnum) {
                case GeoDatabase:
                    dataset = this.geoDatabaseService.getDatasetDetail(dataSourceDTO, DatasetTypeEnum.Unknown, datasetName);
                    break;
                case NoSQLDatabase:
                case TileFileSource:
                    dataset = this.tileDatabaseService.getDatasetDetail(dataSourceDTO, datasetName);
                    break;
                case ServiceServer:
                    ServiceType serviceType = ServiceType.getByValue(datasetNameInfo.getType());
                    dataset = this.geoServerEngineService.getDatasetDetail(dataSourceDTO, serviceType, datasetName);
                    break;
                case DatumDatabase:
                    dataset = this.datumDatabaseService.getDatasetDetail(dataSourceDTO, datasetName);
                    break;
                case ModelDatabase:
                    dataset = this.modelDatabaseService.getDatasetDetail(dataSourceDTO, datasetName);
                    break;
                case AtlasDataSource:
                    dataset = this.atlasDataSourceService.getDatasetDetail(dataSourceDTO, datasetName);
                    break;
                default:
                    throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum);
            }
        }
        catch (Exception e) {
            errorMsg = e.getMessage();
            // An UndeclaredThrowableException, as raised by Java dynamic proxies for undeclared
            // checked exceptions, may carry no message of its own. In that case the wrapped
            // cause's message is used.
            if (StringUtil.isEmptyOrWhiteSpace(errorMsg) && e instanceof UndeclaredThrowableException) {
                errorMsg = ((UndeclaredThrowableException) e).getUndeclaredThrowable().getMessage();
            }
            log.error(id + "数据集打开失败", e);
        }

        // Runs whether or not the lookup succeeded, because this data source can be attached to
        // the placeholder returned below.
        if (dataSourceDTO != null) {
            this.dataSourceManager.clearDataSourcePassword(dataSourceDTO);
        }

        // The placeholder class follows the parsed type. For example, type FeatureClass yields a
        // FeatureClassDTO with valid false, so callers that cast by type, such as
        // getDatasetFields, get the expected class.
        if (dataset == null) {
            DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
            switch (datasetType) {
                case FeatureClass:
                    dataset = new FeatureClassDTO();
                    break;
                case Table:
                    dataset = new TableDatasetDTO();
                    break;
                case TileDataset:
                    dataset = new TileDatasetDTO();
                    break;
                case RasterDataset:
                    dataset = new RasterDatasetDTO();
                    break;
                case MosaicDataset:
                    dataset = new MosaicDatasetDTO();
                    break;
                case TableView:
                    dataset = new TableViewDTO();
                    break;
                case DatumDataset:
                    dataset = new DatumDatasetDTO();
                    break;
                case ServiceDataset:
                    dataset = new ServiceDatasetDTO();
                    break;
                default:
                    dataset = new DatasetDTO();
                    break;
            }

            dataset.setValid(false);
            dataset.setInvalidMessage(errorMsg);
            dataset.setId(id);
            // The short name goes to name and the full parsed name to fullName, matching how the
            // id was split.
            dataset.setName(datasetNameInfo.getShortName());
            dataset.setFullName(datasetNameInfo.getName());
            dataset.setType(datasetNameInfo.getType());
            dataset.setDsKey(datasetNameInfo.getDsKey());
            dataset.setDataSource(dataSourceDTO);
            dataset.setHasRender(false);

            // Metadata failures are logged only, and the placeholder is still returned.
            try {
                this.dataSourceManager.setDatasetMeta(dataset);
            }
            catch (Exception e) {
                log.error(id + "元数据读取失败", e);
            }
        }

        return dataset;
    }

    @Override
    public List<FieldDTO> getDatasetFields(String datasetId) {
        // Never throws for an unreadable dataset. Null or invalid datasets yield an empty list.
        DatasetDTO dataset = this.getDatasetDetailWithoutException(datasetId);

        List<FieldDTO> fieldDTOList = new ArrayList<>();
        if (dataset == null) {
            return fieldDTOList;
        }
        if (!dataset.getValid()) {
            return fieldDTOList;
        }

        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(dataset.getType());
        // Each cast relies on the reported type matching the DTO subclass. TileDataset,
        // RasterDataset, TableView, ServiceDataset and other types return the empty list.
        switch (datasetType) {
            case FeatureClass:
                fieldDTOList = ((FeatureClassDTO) dataset).getFields();
                break;
            case Table:
                fieldDTOList = ((TableDatasetDTO) dataset).getFields();
                break;
            case MosaicDataset:
                fieldDTOList = ((MosaicDatasetDTO) dataset).getFields();
                break;
            case DatumDataset:
                List<DatumFieldDTO> allFields = ((DatumDatasetDTO) dataset).getFields();
                // Maps each datum field through an identity function to build a FieldDTO list.
                fieldDTOList = ListUtil.convertAll(allFields, f -> f);
                break;
            default:
                break;
        }

        return fieldDTOList;
    }

    @Override
    public void deleteDataset(String id) {
        // The store type is resolved from the id's data source, but each backend receives the full
        // id and does its own parsing. FileStorageSystem and GraphDatabase throw.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DataSourceDTO dataSourceDTO = this.getDataSourceDetail(datasetNameInfo.getDsKey());
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());

        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                this.geoDatabaseService.deleteDataset(id);
                break;
            case NoSQLDatabase:
            case TileFileSource:
                this.tileDatabaseService.deleteTileDataset(id);
                break;
            case ServiceServer:
                this.geoServerEngineService.deleteService(id);
                break;
            case DatumDatabase:
                this.datumDatabaseService.deleteDatumDataset(id);
                break;
            case ModelDatabase:
                this.modelDatabaseService.deleteModelDataset(id);
                break;
            case AtlasDataSource:
                this.atlasDataSourceService.deleteDataset(id);
                break;
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum);
        }
    }

    @Override
    public DataQueryResult queryData(String datasetId, QueryFilterDTO queryFilterDTO) {
        //实现数据查询
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        // Model stores are answered by the datum service here. Tile, service server and graph
        // stores throw, with the store description in the message.
        DataSourceDTO dataSourceDTO = this.getDataSourceDetail(datasetNameInfo.getDsKey());
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());
        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                return this.geoDatabaseService.queryGeoDataset(datasetId, queryFilterDTO);
            case FileStorageSystem:
                return this.fileStorageService.queryGeoDataset(datasetId, queryFilterDTO);
            case DatumDatabase:
            case ModelDatabase:
                return this.datumDatabaseService.queryGeoDataset(datasetId, queryFilterDTO);
            case AtlasDataSource:
                return this.atlasDataSourceService.queryGeoDataset(datasetId, queryFilterDTO);
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum.getDesc());
        }
    }

    @Override
    public Long queryDataCount(String datasetId, QueryFilterBasicDTO queryFilterDTO) {
        //实现数据查询
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        // Same routing as queryData, except that Atlas sources are not listed and throw.
        DataSourceDTO dataSourceDTO = this.getDataSourceDetail(datasetNameInfo.getDsKey());
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());
        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                return this.geoDatabaseService.queryDataCount(datasetId, queryFilterDTO);
            case FileStorageSystem:
                return this.fileStorageService.queryDataCount(datasetId, queryFilterDTO);
            case DatumDatabase:
            case ModelDatabase:
                return this.datumDatabaseService.queryDataCount(datasetId, queryFilterDTO);
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum);
        }
    }

    @Override
    public List<Object> queryDataFieldUniqValues(String datasetId, QueryFilterBasicDTO queryFilterDTO,
            Integer limit) {
        //实现数据查询
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        // Only geo, datum and model stores are listed. The limit passes to the backend unchanged.
        DataSourceDTO dataSourceDTO = this.getDataSourceDetail(datasetNameInfo.getDsKey());
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType());
        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                return this.geoDatabaseService.queryDataFieldUniqValues(datasetId, queryFilterDTO, limit);
            case DatumDatabase:
            case ModelDatabase:
                return this.datumDatabaseService.queryDataFieldUniqValues(datasetId, queryFilterDTO, limit);
            default:
                throw new UnsupportedOperationException("不支持的存储类型：" + dataStoreTypeEnum);
        }
    }

    // Builds the log text as the operation, the store type description, the source type
    // description in parentheses, a full-width colon and the record name.
    private void addSysLog(String operate, DsDataStore dataStore) {
        DataStoreTypeEnum dataStoreTypeEnum = DataStoreTypeEnum.getByValue(dataStore.getDataStoreType());
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(dataStore.getDataSourceType());
        // Store types without a case below keep event id 0.
        int eventId = 0;
        switch (dataStoreTypeEnum) {
            case GeoDatabase:
                eventId = LogEventIdConstants.Event_GeoDatabase;
                break;
            case NoSQLDatabase:
            case TileFileSource:
                eventId = LogEventIdConstants.Event_TileDatabase;
                break;
            case FileStorageSystem:
                eventId = LogEventIdConstants.Event_FileStorage;
                break;
            case ServiceServer:
                eventId = LogEventIdConstants.Event_Server;
                break;
            case DatumDatabase:
                eventId = LogEventIdConstants.Event_DatumDatabase;
                break;
            case GraphDatabase:
                eventId = LogEventIdConstants.Event_GraphDatabase;
                break;
            case ModelDatabase:
                eventId = LogEventIdConstants.Event_ModelDataSource;
                break;
            case AtlasDataSource:
                eventId = LogEventIdConstants.Event_AtlasDataSource;
                break;
            default:
                break;
        }
        this.sysLogService.addLog(eventId, String.format("%s%s(%s)：%s", operate, dataStoreTypeEnum.getDesc(), dataSourceTypeEnum.getDesc(), dataStore.getName()));
    }
}
