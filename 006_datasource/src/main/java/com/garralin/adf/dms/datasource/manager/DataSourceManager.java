/*
 * Resolves stored connection records into data-source DTOs and keeps per-dataset metadata (render
 * index, function services, data phase and descriptive detail) in a metadata table. At startup the
 * Spring-injected DataSource is inspected to build an in-memory description of the business
 * database, which getDataSourceDetail falls back to when a key has no stored record. Every stored
 * connection passes through convertDataSource, which decrypts it, parses its url by source type
 * and, for datum databases, resolves linked connections through getDataSourceDetail again. Dataset
 * metadata is kept as JSON strings, parsed back by parseRenderStr and convertDatasetMeta, and
 * merged into dataset DTOs by setDatasetMeta and parseOtherMeta.
 */
package com.garralin.adf.dms.datasource.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.license.LicenseCheckAnnotation;
import com.garralin.adf.dms.config.util.IpMapUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.ServiceFormatEnum;
import com.garralin.adf.dms.datasource.dao.DsDataStoreDao;
import com.garralin.adf.dms.datasource.dao.DsDatasetMetaDao;
import com.garralin.adf.dms.datasource.dao.DsServiceDao;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datasource.TileFileDataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseUrlDTO;
import com.garralin.adf.dms.datasource.dto.funcservice.DatasetFuncServiceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.encrypt.DataSourceParamsEncrypt;
import com.garralin.adf.dms.datasource.entity.DsDataStore;
import com.garralin.adf.dms.datasource.entity.DsDatasetMeta;
import com.garralin.adf.dms.datasource.entity.DsService;
import com.garralin.adf.dms.datasource.service.DataSourceRightService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.JdbcWorkspaceFactory;
import com.garralin.adf.gis.geosrv.ServiceType;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.sql.DataSource;
import javax.swing.filechooser.FileSystemView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * 数据源管理
 */
@Component
@Primary
@LicenseCheckAnnotation(moduleIds = {64001, 64100, 64600, 65044})
public class DataSourceManager {
    private final static Logger log = LoggerFactory.getLogger(DataSourceManager.class);

    @Resource
    private DsDataStoreDao dataStoreDao;

    @Resource
    private DsDatasetMetaDao dsDatasetMetaDao;

    @Resource
    private DsServiceDao dsServiceDao;

    // Decrypts stored connection parameters at the start of convertDataSource, so every DTO built
    // there comes from the decrypted entity.
    @Resource
    private DataSourceParamsEncrypt dataSourceParamsEncrypt;

    // Filters listed connections by the current user's rights and attaches operation rights in
    // getDataSourceDetail.
    @Resource
    private DataSourceRightService dataSourceRightService;

    // Business-database description built by initSystemDataSource; it stays null if initialisation
    // throws before assignment, which getDataSourceDetail checks before falling back to it.
    // Readers get a copy through getSystemDataSourceDetail rather than this shared instance.
    private DatabaseDTO systemDataSource;

    // Spring calls this once during injection with the application's DataSource. A workspace is
    // opened only to read driver, url and user, and is closed in the finally block. Errors are
    // logged, not rethrown, so startup continues even without a system data source.
    @Autowired
    public void initSystemDataSource(DataSource dataSource) {
        JdbcWorkspace workspace = null;
        try {
            workspace = JdbcWorkspaceFactory.openWorkspace(dataSource);

            String driverClassName = workspace.getDriverClassName();
            String url = workspace.getUrl();
            String username = workspace.getUserName();

            String pg = "postgresql";
            String oracle = "oracle";
            String mysql = "mysql";
            String kingbase = "kingbase";
            String highgo = "highgo";
            String gaussdb = "gaussdb";
            String sqlite = "sqlite";

            DataSourceTypeEnum dataSourceType;
            // The first substring matching the driver class name wins, so the order of these
            // checks decides the type when a name contains more than one token. An unrecognised
            // driver throws, is logged by the outer catch, and leaves systemDataSource null.
            if (driverClassName.contains(pg)) {
                dataSourceType = DataSourceTypeEnum.PostgreSql;
            } else if (driverClassName.contains(kingbase)) {
                dataSourceType = DataSourceTypeEnum.KingBase;
            } else if (driverClassName.contains(oracle)) {
                dataSourceType = DataSourceTypeEnum.OracleSpatial;
            } else if (driverClassName.contains(mysql)) {
                dataSourceType = DataSourceTypeEnum.MySql;
            } else if (driverClassName.contains(highgo)) {
                dataSourceType = DataSourceTypeEnum.HighgoSecurity;
            } else if (driverClassName.contains(gaussdb)) {
                dataSourceType = DataSourceTypeEnum.GaussDB;
            } else if (driverClassName.contains(sqlite)) {
                dataSourceType = DataSourceTypeEnum.Sqlite;
            } else {
                throw new RuntimeException("不支持的业务库类型：" + driverClassName);
            }

            DatabaseDTO systemDb = new DatabaseDTO();
            systemDb.setDataSourceType(dataSourceType.getValue());
            systemDb.setDataStoreType(DataStoreTypeEnum.GeoDatabase.getValue());
            systemDb.setUrl(url);
            systemDb.setUserName(username);
            systemDb.setIsDefault(false);

            // SQLite is skipped, so it gets no host, port or database name. Example: url
            // "dbhost:5432/gis" gives dbName "gis", then "dbhost:5432" gives host "dbhost" and
            // port "5432". A separator found at position 0, or no separator at all, leaves the
            // whole string as host.
            if (dataSourceType != DataSourceTypeEnum.Sqlite) {
                String hostAndPort = url;
                int index = url.lastIndexOf("/");
                if (index > 0) {
                    hostAndPort = url.substring(0, index);
                    systemDb.setDbName(url.substring(index + 1));
                }
                systemDb.setHost(hostAndPort);

                index = hostAndPort.lastIndexOf(":");
                if (index > 0) {
                    systemDb.setHost(hostAndPort.substring(0, index));
                    systemDb.setPort(hostAndPort.substring(index + 1));
                }
            }
            // Uses the same derivation as other connections, the MD5 of user@url. The name is the
            // literal "key", which getDataSourceDetail also accepts as an alias for this source.
            String key = generateDataSourceKey(systemDb);
            systemDb.setKey(key);
            systemDb.setName("key");
            this.systemDataSource = systemDb;

            // DataSource has no password getter, so the pool class's getPassword is looked up
            // reflectively. If the class lacks it, the password stays null. Other reflection
            // failures reach the outer catch after systemDataSource has already been set, leaving
            // it without a password.
            Class<? extends DataSource> clazz = dataSource.getClass();
            try {
                Method getPassword = clazz.getMethod("getPassword", (Class[]) null);
                Object pwd = getPassword.invoke(dataSource, (Object[]) null);
                this.systemDataSource.setPassword(null == pwd ? null : pwd.toString());
            } catch (NoSuchMethodException e) {
                log.error("init biz database pwd error.");
            }
        } catch (Exception e) {
            log.error("业务库数据源初始化异常", e);
        } finally {
            if (workspace != null) {
                workspace.close();
            }
        }
    }

    // Hashes the url prefixed with user and category: url "dbhost:5432/gis", user "admin" and
    // category "c" hash the string "c:admin@dbhost:5432/gis". Datum databases instead get a random
    // dash-free UUID, so their key differs on each call. The S3-style stores also prefix the
    // enum's string form, so the same url under different store types hashes differently.
    public String generateDataSourceKey(DataSourceDTO dataSourceDTO) {
        String strUrl = dataSourceDTO.getUrl();
        if (dataSourceDTO.getUserName() != null && dataSourceDTO.getUserName().length() > 0) {
            strUrl = (dataSourceDTO.getUserName() == null ? "" : dataSourceDTO.getUserName()) + "@" + strUrl;
        }
        if (StringUtil.isNotEmpty(dataSourceDTO.getCategory())) {
            strUrl = dataSourceDTO.getCategory() + ":" + strUrl;
        }
        String key = StringUtil.MD5(strUrl);
        if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.DatumDatabase.getValue()) {
            key = UUID.randomUUID().toString().replace("-", "");
        } else if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.MinIO.getValue() ||
                dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.OBS.getValue() ||
                dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.OSS.getValue() ||
                dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.S3.getValue()) {
            //S3系列
            strUrl = DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType()) + ":" + strUrl;
            key = StringUtil.MD5(strUrl);
        }
        return key;
    }

    // Overload with no category filter.
    public List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> dataStoreTypes,
                                              List<DataSourceTypeEnum> dataSourceTypes,
                                              String keyword) {
        return listDataSource(dataStoreTypes, dataSourceTypes, keyword, null);
    }

    public List<DataSourceDTO> listDataSource(List<DataStoreTypeEnum> dataStoreTypes,
                                              List<DataSourceTypeEnum> dataSourceTypes,
                                              String keyword,
                                              String category) {

        // Null or empty filter lists are passed to the DAO as null, never as empty lists.
        List<Integer> storeTypes = null;
        if (dataStoreTypes != null && dataStoreTypes.size() > 0) {
            storeTypes = ListUtil.convertAll(dataStoreTypes, t -> t.getValue());
        }

        List<Integer> sourceTypes = null;
        if (dataSourceTypes != null && dataSourceTypes.size() > 0) {
            sourceTypes = ListUtil.convertAll(dataSourceTypes, t -> t.getValue());
        }

        List<DsDataStore> dataStoreList = dataStoreDao.selectByType(storeTypes, sourceTypes, category, keyword);

        // Passwords are cleared on every converted entry before the rights filter sees the list.
        List<DataSourceDTO> dataSources = ListUtil.convertAll(dataStoreList, d -> {
            DataSourceDTO dataSourceDTO = convertDataSource(d);
            clearDataSourcePassword(dataSourceDTO);
            return dataSourceDTO;
        });

        //过滤用户没有权限的数据源
        dataSources = dataSourceRightService.filterDataSources(dataSources);

        return dataSources;
    }

    // Same DAO query as listDataSource but without keyword or category, password clearing or
    // rights filtering, so the returned DTOs keep their decrypted passwords.
    public List<DataSourceDTO> listDataSourceWithPassword(List<DataStoreTypeEnum> dataStoreTypes,
                                                          List<DataSourceTypeEnum> dataSourceTypes) {
        List<Integer> storeTypes = null;
        if (dataStoreTypes != null && dataStoreTypes.size() > 0) {
            storeTypes = ListUtil.convertAll(dataStoreTypes, t -> t.getValue());
        }

        List<Integer> sourceTypes = null;
        if (dataSourceTypes != null && dataSourceTypes.size() > 0) {
            sourceTypes = ListUtil.convertAll(dataSourceTypes, t -> t.getValue());
        }

        List<DsDataStore> dataStoreList = dataStoreDao.selectByType(storeTypes, sourceTypes, null, null);

        return ListUtil.convertAll(dataStoreList, this::convertDataSource);
    }

    // Resolves a key in a fixed order. The reserved keys "service" and "tile" yield synthetic DTOs
    // without a database read, and keys starting with "file" become local-folder sources. After
    // that the stored record is looked up, and only if none exists is the system data source
    // tried. Only the stored-record path gets operation rights attached.
    public DataSourceDTO getDataSourceDetail(String key) {
        Assert.notNull(key, " 数据源连接标识为空");

        if ("service".equals(key)) {
            DataSourceDTO dataSourceDTO = new DataSourceDTO();
            dataSourceDTO.setKey(key);
            dataSourceDTO.setDataStoreType(DataStoreTypeEnum.ServiceServer.getValue());
            return dataSourceDTO;
        }

        if ("tile".equals(key)) {
            DataSourceDTO dataSourceDTO = new TileFileDataSourceDTO();
            dataSourceDTO.setKey(key);
            dataSourceDTO.setName("文件瓦片库");
            dataSourceDTO.setDataStoreType(DataStoreTypeEnum.TileFileSource.getValue());
            dataSourceDTO.setDataSourceType(DataSourceTypeEnum.ShareFolder.getValue());
            return dataSourceDTO;
        }

        //本地文件路径
        if (key.startsWith("file")) {
            // Strips the "file:" prefix so the rest is the path. buildLocalFileDataSource puts the
            // same prefix back, so "file:/data/maps" comes back with the key "file:/data/maps".
            String filePath = StringUtil.trimStart(key, "file:");
            return buildLocalFileDataSource(new File(filePath));
        }

        DsDataStore dataStore = dataStoreDao.selectByPrimaryKey(key);
        if (dataStore == null) {
            //未找到数据源时，尝试匹配系统数据源
            if (systemDataSource != null && ("key".equals(key) || systemDataSource.getKey().equals(key))) {
                return getSystemDataSourceDetail();
            }
            log.error(key);
            throw new RuntimeException("数据源连接不存在！");
        }
        DataSourceDTO dataSourceDTO = convertDataSource(dataStore);

        //设置用户对数据源的操作权限
        return dataSourceRightService.fillDataSourceOperationRight(dataSourceDTO);
    }

    // Datum databases are unwrapped to their linked spatial database, which is null if that link
    // failed to resolve in convertDataSource. Other types are returned unchanged.
    public DataSourceDTO getGeoDatabaseDetail(String key) {

        DataSourceDTO dataSource = getDataSourceDetail(key);
        if (dataSource instanceof DatumDatabaseDTO) {
            DatumDatabaseDTO datumDatabaseDTO = (DatumDatabaseDTO) dataSource;
            dataSource = datumDatabaseDTO.getGeoDatabase();
        }
        return dataSource;
    }

    // Returns null when no default exists for the given store and source types.
    public DataSourceDTO getDefaultDataSource(Integer dataStoreType, Integer dataSourceType) {
        DsDataStore dataStore = dataStoreDao.selectDefaultDataStore(dataStoreType, dataSourceType);
        if (dataStore != null) {
            return convertDataSource(dataStore);
        }
        return null;
    }

    // When several records share the name, the first one returned by the DAO is used. If none is
    // found, the assertion throws IllegalArgumentException.
    public DataSourceDTO getDataSourceDetailByName(String name) {
        List<DsDataStore> dataStores = dataStoreDao.selectByName(name);
        Assert.isTrue(dataStores.size() > 0, name + " 连接不存在");
        return convertDataSource(dataStores.get(0));
    }

    // Copies properties into a new DTO so that callers changing the result leave the shared
    // systemDataSource unchanged.
    public DatabaseDTO getSystemDataSourceDetail() {
        DatabaseDTO databaseDTO = new DatabaseDTO();
        BeanUtils.copyProperties(systemDataSource, databaseDTO);
        return databaseDTO;
    }

    // Falls back to the key itself when no record exists, so synthetic and system keys are shown
    // as their keys.
    public String getDataSourceName(String key) {
        DsDataStore dataStore = dataStoreDao.selectByPrimaryKey(key);
        if (dataStore == null) {
            return key;
        }
        return dataStore.getName();
    }

    public DataSourceDTO getDataSourceWithoutPassword(String key) {
        DataSourceDTO dataStore = getDataSourceDetail(key);
        clearDataSourcePassword(dataStore);
        return dataStore;
    }

    // Clears the top-level password and, for datum databases, also the linked spatial database and
    // every file storage. Those nested DTOs were resolved through getDataSourceDetail in
    // convertDataSource, which does not clear passwords.
    public void clearDataSourcePassword(DataSourceDTO dataSourceDTO) {
        dataSourceDTO.setPassword(null);

        if (dataSourceDTO instanceof DatumDatabaseDTO) {
            DatumDatabaseDTO datumDatabaseDTO = (DatumDatabaseDTO) dataSourceDTO;
            if (datumDatabaseDTO.getGeoDatabase() != null) {
                datumDatabaseDTO.getGeoDatabase().setPassword(null);
            }
            if (datumDatabaseDTO.getFileStorage() != null) {
                datumDatabaseDTO.getFileStorage().forEach(s -> s.setPassword(null));
            }
        }
    }

    // Decrypts the entity first, then picks the DTO subclass from the source type. Server
    // databases get host, port and dbName parsed from the url, and datum databases resolve their
    // linked connections. Any other type, or any record with an empty url, becomes a plain
    // DataSourceDTO. Common properties are copied from the entity last.
    public DataSourceDTO convertDataSource(DsDataStore dsDataStore) {
        DataSourceDTO dataSourceDTO = null;

        //后端解密
        dsDataStore = dataSourceParamsEncrypt.decryptDataSource(dsDataStore);

        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(dsDataStore.getDataSourceType());

        String url = dsDataStore.getUrl();
        if (url != null && url.length() > 0) {
            switch (dataSourceTypeEnum) {
                case OracleSpatial:
                case PostgreSql:
                case KingBase:
                case Highgo:
                case HighgoSecurity:
                case GaussDB:
                case SqlServer:
                case MySql:
                case MongoDB:
                case HBase:
                    try {
                        DatabaseDTO databaseDTO = new DatabaseDTO();
                        // The DTO is assigned before parsing, so a parse failure still leaves an
                        // object for copyProperties below.
                        dataSourceDTO = databaseDTO;
                        String hostAndPort = url;
                        int index = url.lastIndexOf("/");
                        if (index > 0) {
                            hostAndPort = url.substring(0, index);
                            databaseDTO.setDbName(url.substring(index + 1));
                        }
                        // Unlike initSystemDataSource, this splits on every colon and accepts
                        // exactly two parts. "dbhost:5432" gives host "dbhost" and port "5432",
                        // while a string with two colons is kept whole as the host, with no port.
                        String[] contents = hostAndPort.split(":");
                        if (contents.length == 2) {
                            databaseDTO.setHost(contents[0]);
                            databaseDTO.setPort(contents[1]);
                        } else {
                            databaseDTO.setHost(hostAndPort);
                        }
                    } catch (Exception e) {
                        log.error(url + " 解析异常", e);
                    }
                    break;
                case DatumDatabase:
                    try {
                        DatumDatabaseDTO datumDatabaseDTO = new DatumDatabaseDTO();
                        dataSourceDTO = datumDatabaseDTO;
                        // The url of a datum database holds JSON naming its spatial database key
                        // and its file storage keys, each resolved through getDataSourceDetail.
                        DatumDatabaseUrlDTO urlDTO = JSON.parseObject(url, DatumDatabaseUrlDTO.class);
                        if (urlDTO != null) {
                            //填充空间库
                            try {
                                // A link that is missing, or is not a DatabaseDTO, is logged and
                                // leaves geoDatabase null instead of failing the whole conversion.
                                datumDatabaseDTO.setGeoDatabase((DatabaseDTO) getDataSourceDetail(urlDTO.getGeoDatabaseKey()));
                            } catch (Exception e) {
                                log.error(String.format("文件数据库[%s]关联空间库[%s]获取失败", dsDataStore.getName(), urlDTO.getGeoDatabaseKey()), e);
                            }

                            // The storage list is created whenever the JSON parses. Keys that fail
                            // to resolve are skipped, so the list can be shorter than the key
                            // list.
                            datumDatabaseDTO.setFileStorage(new ArrayList<>());
                            if (urlDTO.getFileStorageKeys() != null) {
                                for (String key : urlDTO.getFileStorageKeys()) {
                                    try {
                                        datumDatabaseDTO.getFileStorage().add(getDataSourceDetail(key));
                                    } catch (Exception e) {
                                        log.error(String.format("文件数据库[%s]关联文件存储[%s]获取失败", dsDataStore.getName(), key), e);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        log.error(url + " 解析异常", e);
                    }
                    break;
                default:
                    dataSourceDTO = new DataSourceDTO();
                    break;
            }
        } else {
            dataSourceDTO = new DataSourceDTO();
        }

        // Copies same-named properties such as url, name and the type codes from the decrypted
        // entity. isDefault is then set explicitly from the stored integer, where null or 0 means
        // false.
        BeanUtils.copyProperties(dsDataStore, dataSourceDTO);
        dataSourceDTO.setIsDefault(dsDataStore.getIsDefault() != null && dsDataStore.getIsDefault() > 0);

        return dataSourceDTO;
    }

    // Describes a local path as a share-folder storage source. The display name comes from the
    // platform file system view, and the key is "file:" plus the path, which getDataSourceDetail
    // accepts back.
    public DataSourceDTO buildLocalFileDataSource(File file) {
        FileSystemView fileSystemView = FileSystemView.getFileSystemView();
        DataSourceDTO localDataSource = new DataSourceDTO();
        localDataSource.setName(fileSystemView.getSystemDisplayName(file));
        localDataSource.setUrl(file.toString());
        localDataSource.setDataStoreType(DataStoreTypeEnum.FileStorageSystem.getValue());
        localDataSource.setDataSourceType(DataSourceTypeEnum.ShareFolder.getValue());
        localDataSource.setKey("file:" + localDataSource.getUrl());
        return localDataSource;
    }

    // Returns null when no metadata row exists for the id.
    public DatasetMetaDTO getDatasetMeta(String id) {
        DsDatasetMeta dsDatasetMeta = dsDatasetMetaDao.selectByPrimaryKey(id);
        return convertDatasetMeta(dsDatasetMeta);
    }

    // Writes detail, data phase and the JSON-serialised render and function services as one row.
    // It inserts when no row exists; otherwise it updates through updateByPrimaryKey rather than
    // the selective update used by the single-field savers.
    public void saveDatasetMeta(String id, DatasetMetaDTO datasetMetaDTO) {
        DsDatasetMeta dsDatasetInfo = new DsDatasetMeta();
        dsDatasetInfo.setId(id);
        dsDatasetInfo.setDetail(datasetMetaDTO.getDetail());
        dsDatasetInfo.setDataPhase(datasetMetaDTO.getDataPhase());
        if (datasetMetaDTO.getRender() != null) {
            dsDatasetInfo.setRender(JSON.toJSONString(datasetMetaDTO.getRender()));
        }
        if (datasetMetaDTO.getFunctionServices() != null) {
            dsDatasetInfo.setFuncServices(JSON.toJSONString(datasetMetaDTO.getFunctionServices()));
        }

        DsDatasetMeta existDatasetMeta = dsDatasetMetaDao.selectByPrimaryKey(id);
        if (existDatasetMeta == null) {
            dsDatasetMetaDao.insert(dsDatasetInfo);
        } else {
            dsDatasetMetaDao.updateByPrimaryKey(dsDatasetInfo);
        }
    }

    // Creates a row holding only the data phase when none exists; otherwise it goes through the
    // dedicated updateDataPhase call.
    public void saveDatasetDataPhase(String datasetId, String dataPhase) {
        DsDatasetMeta dsDatasetMeta = dsDatasetMetaDao.selectByPrimaryKey(datasetId);
        if (dsDatasetMeta == null) {
            DsDatasetMeta dsDatasetInfo = new DsDatasetMeta();
            dsDatasetInfo.setId(datasetId);
            dsDatasetInfo.setDataPhase(dataPhase);
            dsDatasetMetaDao.insert(dsDatasetInfo);
        } else {
            dsDatasetMetaDao.updateDataPhase(datasetId, dataPhase);
        }
    }

    // Null when no row exists, or when the stored render is empty or cannot be parsed.
    public DatasetRenderDTO getDatasetRender(String id) {
        DsDatasetMeta dsDatasetMeta = dsDatasetMetaDao.selectByPrimaryKey(id);
        if (dsDatasetMeta == null) {
            return null;
        }
        return parseRenderStr(dsDatasetMeta.getRender());
    }

    // A null render is stored as an empty string, which parseRenderStr later reads as no render. A
    // missing service format is defaulted from the service type before serialising: raster tiles
    // become WMTS and 3D tiles become Model3DTile.
    public void saveDatasetRender(String id, DatasetRenderDTO datasetRender) {
        DsDatasetMeta dsDatasetInfo = new DsDatasetMeta();
        dsDatasetInfo.setId(id);
        if (datasetRender != null) {
            if (datasetRender.getServiceFormat() == null) {
                if (datasetRender.getServiceType() == ServiceType.RasterTileService.getValue()) {
                    datasetRender.setServiceFormat(ServiceFormatEnum.WMTS.getValue());
                } else if (datasetRender.getServiceType() == ServiceType.Tiles3dService.getValue()) {
                    datasetRender.setServiceFormat(ServiceFormatEnum.Model3DTile.getValue());
                }
            }

            dsDatasetInfo.setRender(JSON.toJSONString(datasetRender));
        } else {
            dsDatasetInfo.setRender("");
        }


        // Existing rows get a selective update. A new row is inserted only for a non-null render,
        // so clearing the render of a dataset that has no metadata writes nothing.
        if (dsDatasetMetaDao.existDataset(id) > 0) {
            dsDatasetMetaDao.updateByPrimaryKeySelective(dsDatasetInfo);
        } else {
            if (datasetRender != null) {
                dsDatasetMetaDao.insert(dsDatasetInfo);
            }
        }
    }

    // Loads in one query every metadata row whose id matches the connection key prefix, then joins
    // them to the DTOs and their direct subsets by id; deeper subsets are not visited.
    // Collectors.toMap throws IllegalStateException if two rows share an id.
    public void fillSimpleDatasetMeta(String dsKey, List<SimpleDatasetDTO> datasetDTOS) {
        Map<String, DsDatasetMeta> datasetMetaMap = dsDatasetMetaDao.selectByIdpPrefix(dsKey)
                .stream().collect(Collectors.toMap(DsDatasetMeta::getId, v -> v));
        for (SimpleDatasetDTO datasetDTO : datasetDTOS) {
            DsDatasetMeta dsDatasetMeta = datasetMetaMap.get(datasetDTO.getId());
            if (dsDatasetMeta != null) {
                // Only the presence of a non-empty render string is checked here; it is not
                // parsed.
                datasetDTO.setHasRender(StringUtil.isNotEmpty(dsDatasetMeta.getRender()));
            }

            // The enum description is set first so that parseOtherMeta can replace it for group
            // datasets.
            datasetDTO.setTypeDesc(DatasetTypeEnum.getByValue(datasetDTO.getType()).getDesc());

            //解析其他元数据信息
            parseOtherMeta(datasetDTO, dsDatasetMeta);

            if (datasetDTO.getSubsets() != null) {
                for (SimpleDatasetDTO subset : datasetDTO.getSubsets()) {
                    DsDatasetMeta subDatasetMeta = datasetMetaMap.get(subset.getId());
                    if (subDatasetMeta != null) {
                        subset.setHasRender(StringUtil.isNotEmpty(subDatasetMeta.getRender()));
                    }
                    subset.setTypeDesc(DatasetTypeEnum.getByValue(subset.getType()).getDesc());

                    //解析其他元数据信息
                    parseOtherMeta(subset, subDatasetMeta);
                }
            }
        }
    }

    // Datasets without a metadata row are left untouched. setDatasetMeta(DatasetDTO) differs: it
    // passes null through and resets phase and render.
    public void fillDatasetMeta(String dsKey, List<DatasetDTO> datasetDTOS) {
        Map<String, DsDatasetMeta> datasetMetaMap = dsDatasetMetaDao.selectByIdpPrefix(dsKey)
                .stream().collect(Collectors.toMap(DsDatasetMeta::getId, v -> v));

        for (DatasetDTO datasetDTO : datasetDTOS) {
            if (datasetMetaMap.containsKey(datasetDTO.getId())) {
                DsDatasetMeta dsDatasetMeta = datasetMetaMap.get(datasetDTO.getId());
                setDatasetMeta(datasetDTO, dsDatasetMeta);
            }
        }
    }

    // Reads the row by id. A missing row clears data phase and render on the DTO.
    public void setDatasetMeta(DatasetDTO datasetDTO) {
        DsDatasetMeta dsDatasetMeta = dsDatasetMetaDao.selectByPrimaryKey(datasetDTO.getId());
        setDatasetMeta(datasetDTO, dsDatasetMeta);
    }

    public List<String> getHasRenderDatasetIds(String dsKey) {
        return dsDatasetMetaDao.selectHasRenderIds(dsKey);
    }


    // Returns null for a missing row, an empty stored string, or JSON that fails to parse; parse
    // failures are only logged.
    public List<DatasetFuncServiceDTO> getDatasetFuncService(String id) {
        DsDatasetMeta dsDatasetMeta = dsDatasetMetaDao.selectByPrimaryKey(id);
        if (dsDatasetMeta == null) {
            return null;
        }

        try {
            String str = dsDatasetMeta.getFuncServices();
            if (!StringUtil.isNotEmpty(str)) {
                return null;
            }
            return JSON.parseArray(str, DatasetFuncServiceDTO.class);
        } catch (Exception e) {
            log.error("关联功能服务解析异常", e);
        }
        return null;
    }

    // Mirrors saveDatasetRender: null is stored as an empty string on existing rows, and a new row
    // is inserted only for a non-null list.
    public void saveDatasetFuncService(String id, List<DatasetFuncServiceDTO> funcServiceDTOs) {
        DsDatasetMeta dsDatasetInfo = new DsDatasetMeta();
        dsDatasetInfo.setId(id);
        if (funcServiceDTOs != null) {
            dsDatasetInfo.setFuncServices(JSON.toJSONString(funcServiceDTOs));
        } else {
            dsDatasetInfo.setFuncServices("");
        }

        if (dsDatasetMetaDao.existDataset(id) > 0) {
            dsDatasetMetaDao.updateByPrimaryKeySelective(dsDatasetInfo);
        } else {
            if (funcServiceDTOs != null) {
                dsDatasetMetaDao.insert(dsDatasetInfo);
            }
        }
    }

    // Sets the type description, then copies phase, function services and render from the parsed
    // row. For a render it also fills the extent, derives a missing serviceId and attaches
    // extension metadata. Ids starting with "service" are looked up in the service table by name.
    // Any other id is read as a metadata id, and its detail becomes the extension.
    private void setDatasetMeta(DatasetDTO datasetDTO, DsDatasetMeta dsDatasetMeta) {
        datasetDTO.setTypeDesc(DatasetTypeEnum.getByValue(datasetDTO.getType()).getDesc());

        if (dsDatasetMeta != null) {
            DatasetMetaDTO datasetMetaDTO = convertDatasetMeta(dsDatasetMeta);
            datasetDTO.setDataPhase(dsDatasetMeta.getDataPhase());

            datasetDTO.setFunctionServices(datasetMetaDTO.getFunctionServices());

            DatasetRenderDTO datasetRenderDTO = datasetMetaDTO.getRender();
            datasetDTO.setRender(datasetRenderDTO);
            datasetDTO.setHasRender(datasetRenderDTO != null);
            if (datasetRenderDTO != null) {
                // Replaces the stored extent with the dataset's extent when DatasetUtil can
                // compute one; otherwise the stored values remain.
                ExtentDTO extentDTO = DatasetUtil.getDatasetExtent(datasetDTO);
                if (extentDTO != null) {
                    datasetRenderDTO.setXmin(extentDTO.getXmin());
                    datasetRenderDTO.setYmin(extentDTO.getYmin());
                    datasetRenderDTO.setXmax(extentDTO.getXmax());
                    datasetRenderDTO.setYmax(extentDTO.getYmax());
                }

                try {
                    String serviceId = datasetRenderDTO.getServiceId();
                    if (StringUtil.isEmptyOrWhiteSpace(serviceId)) {
                        // The id is built from server key, service type and service name, and
                        // written back so the returned render carries it.
                        serviceId = DatasetNameInfo.buildDatasetId(
                                datasetRenderDTO.getServerKey(), datasetRenderDTO.getServiceType(), datasetRenderDTO.getServiceName());
                        datasetRenderDTO.setServiceId(serviceId);
                    }

                    if (serviceId.startsWith("service")) {
                        String serviceName = new DatasetNameInfo(datasetRenderDTO.getServiceId()).getName();
                        List<DsService> dsServices = dsServiceDao.selectByName(serviceName);
                        if (dsServices != null && dsServices.size() > 0) {
                            // When several services share the name, the first one returned
                            // supplies the extension.
                            DsService dsService = dsServices.get(0);
                            datasetRenderDTO.setExtension(dsService.getExt());
                        }
                    } else {
                        DatasetMetaDTO serviceMetaDTO = getDatasetMeta(serviceId);
                        if (serviceMetaDTO != null) {
                            datasetRenderDTO.setExtension(serviceMetaDTO.getDetail());
                        }
                    }

                } catch (Exception e) {
                    // Extension lookup failures are only logged, so parseOtherMeta below still
                    // runs.
                    log.error(datasetDTO.getName() + "读取渲染索引服务元数据失败", e);
                }
            }

            //解析其他元数据信息
            parseOtherMeta(datasetDTO, dsDatasetMeta);
        } else {
            // No row: phase and render are cleared and hasRender is false, while function services
            // and aliases are left as they were.
            datasetDTO.setDataPhase(null);
            datasetDTO.setRender(null);
            datasetDTO.setHasRender(false);
        }
    }

    // Null in gives null out. A malformed function-service string is logged and leaves
    // functionServices unset, while the render and other fields are still returned.
    private DatasetMetaDTO convertDatasetMeta(DsDatasetMeta dsDatasetMeta) {
        if (dsDatasetMeta == null) {
            return null;
        }

        DatasetMetaDTO datasetMetaDTO = new DatasetMetaDTO();
        datasetMetaDTO.setDataPhase(dsDatasetMeta.getDataPhase());
        datasetMetaDTO.setDetail(dsDatasetMeta.getDetail());
        datasetMetaDTO.setRender(parseRenderStr(dsDatasetMeta.getRender()));

        try {
            String str = dsDatasetMeta.getFuncServices();
            if (StringUtil.isNotEmpty(str)) {
                List<DatasetFuncServiceDTO> funcServiceDTO = JSON.parseArray(str, DatasetFuncServiceDTO.class);
                datasetMetaDTO.setFunctionServices(funcServiceDTO);
            }
        } catch (Exception e) {
            log.error("功能服务解析异常", e);
        }

        return datasetMetaDTO;
    }

    // Parses the stored render JSON and rewrites its server and url through the mapping from
    // IpMapUtil.getIpMap. The map server and each capability value are rewritten only when a map
    // server is present. Any failure is logged and yields null, the same as an empty string.
    private DatasetRenderDTO parseRenderStr(String str) {
        try {
            if (!StringUtil.isNotEmpty(str)) {
                return null;
            }
            DatasetRenderDTO renderInfo = JSON.parseObject(str, DatasetRenderDTO.class);
            Map<String, String> ipMap = IpMapUtil.getIpMap();
            renderInfo.setServer(IpMapUtil.getIpAfterMap(ipMap, renderInfo.getServer()));
            renderInfo.setUrl(IpMapUtil.getIpAfterMap(ipMap, renderInfo.getUrl()));
            if (StringUtil.isNotEmpty(renderInfo.getMapServer())) {
                renderInfo.setMapServer(IpMapUtil.getIpAfterMap(ipMap, renderInfo.getMapServer()));
                if (renderInfo.getServiceCapabilities() != null) {
                    // Values are replaced under keys already present; no key is added or removed
                    // during the loop.
                    for (String capability : renderInfo.getServiceCapabilities().keySet()) {
                        renderInfo.getServiceCapabilities().put(capability, IpMapUtil.getIpAfterMap(ipMap, renderInfo.getServiceCapabilities().get(capability)));
                    }
                }
            }

            // Same default as saveDatasetRender, applied on read to stored renders that have no
            // format.
            if (renderInfo.getServiceFormat() == null) {
                if (renderInfo.getServiceType() == ServiceType.RasterTileService.getValue()) {
                    renderInfo.setServiceFormat(ServiceFormatEnum.WMTS.getValue());
                } else if (renderInfo.getServiceType() == ServiceType.Tiles3dService.getValue()) {
                    renderInfo.setServiceFormat(ServiceFormatEnum.Model3DTile.getValue());
                }
            }

            return renderInfo;
        } catch (Exception e) {
            log.error("渲染索引解析异常", e);
        }
        return null;
    }

    //解析其他元数据信息
    private void parseOtherMeta(Object datasetObject, DsDatasetMeta dsDatasetMeta) {
        String datasetName = "";
        try {
            JSONObject detailObject = null;
            if (dsDatasetMeta != null) {
                // Malformed detail JSON is logged and treated as absent, so the null handling
                // below still runs.
                try {
                    if (StringUtil.isNotEmpty(dsDatasetMeta.getDetail())) {
                        detailObject = JSONObject.parseObject(dsDatasetMeta.getDetail());
                    }
                } catch (Exception e) {
                    log.error(dsDatasetMeta.getDetail(), e);
                }
            }

            String typeDesc = null;
            String aliasName = null;
            JSONObject fieldsObject = null;
            if (detailObject != null) {
                typeDesc = detailObject.getString("typeDesc");
                aliasName = detailObject.getString("aliasName");
                fieldsObject = detailObject.getJSONObject("fields");
            }

            if (datasetObject instanceof SimpleDatasetDTO) {
                SimpleDatasetDTO datasetDTO = (SimpleDatasetDTO) datasetObject;
                Integer datasetType = datasetDTO.getType();

                datasetName = datasetDTO.getFullName();

                if (datasetType != null && datasetType == DatasetTypeEnum.GroupDataset.getValue()) {
                    datasetDTO.setTypeDesc(typeDesc);
                }

                if (StringUtil.isNotEmpty(aliasName)) {
                    datasetDTO.setAliasName(aliasName);
                }
            } else if (datasetObject instanceof DatasetDTO) {
                DatasetDTO datasetDTO = (DatasetDTO) datasetObject;
                Integer datasetType = datasetDTO.getType();

                datasetName = datasetDTO.getFullName();

                if (datasetType != null && datasetType == DatasetTypeEnum.GroupDataset.getValue()) {
                    datasetDTO.setTypeDesc(typeDesc);
                }

                if (StringUtil.isNotEmpty(aliasName)) {
                    datasetDTO.setAliasName(aliasName);
                }

                // Field aliases reach only full table and feature-class DTOs, matched by field
                // name; simple DTOs never get them.
                if (fieldsObject != null) {
                    if (datasetDTO instanceof TableDatasetDTO) {
                        TableDatasetDTO tableDatasetDTO = (TableDatasetDTO) datasetDTO;

                        if (tableDatasetDTO.getFields() != null) {
                            for (FieldDTO field : tableDatasetDTO.getFields()) {
                                String fieldAliasName = fieldsObject.getString(field.getName());
                                if (StringUtil.isNotEmpty(fieldAliasName)) {
                                    field.setAliasName(fieldAliasName);
                                }
                            }
                        }
                    } else if (datasetDTO instanceof FeatureClassDTO) {
                        FeatureClassDTO featureClassDTO = (FeatureClassDTO) datasetDTO;

                        if (featureClassDTO.getFields() != null) {
                            for (FieldDTO field : featureClassDTO.getFields()) {
                                String fieldAliasName = fieldsObject.getString(field.getName());
                                if (StringUtil.isNotEmpty(fieldAliasName)) {
                                    field.setAliasName(fieldAliasName);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The dataset name is set once the DTO kind is known, so it is empty if the failure
            // happened earlier.
            log.error("数据集元数据解析异常：" + datasetName, e);
        }
    }
}
