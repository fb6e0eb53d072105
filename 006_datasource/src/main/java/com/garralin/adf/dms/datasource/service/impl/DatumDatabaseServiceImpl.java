/*
 * Keeps "datum" datasets, each a DsDatum row plus one DsDatumField flag row per field, in step
 * with a table, feature class or mosaic dataset in a linked geodatabase. Create, edit and delete
 * work on the geodatabase dataset through the table, feature-class or mosaic services, then write
 * the datum rows and a system log entry. Detail reads join the stored flags onto the field list
 * the geodatabase reports. Queries map a datum id to its geodatabase dataset id and forward the
 * call, adding thumbnails keyed by F_DATAID. Path repair rewrites storage locations in the
 * geodatabase rows and then in the file-data records, and an optional DatumDatasetWrapper may
 * replace detail and list results.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO;
import com.garralin.adf.dms.config.dto.filepackage.model.FileModelDTO;
import com.garralin.adf.dms.config.entity.DmFileData;
import com.garralin.adf.dms.config.filemodel.FileDataUnit;
import com.garralin.adf.dms.config.service.FileModelService;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dao.DsDatumDao;
import com.garralin.adf.dms.datasource.dao.DsDatumFieldsDao;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureClassCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.FeatureClassEditDTO;
import com.garralin.adf.dms.datasource.dto.create.FieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.create.TableCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TableEditDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseUrlDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumFieldDTO;
import com.garralin.adf.dms.datasource.dto.datum.GeoDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.GeoMosaicDatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.ThumbDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumFieldsEditDTO;
import com.garralin.adf.dms.datasource.dto.file.FilePathDTO;
import com.garralin.adf.dms.datasource.dto.file.FilePathRepairDTO;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.entity.DsDatum;
import com.garralin.adf.dms.datasource.entity.DsDatumField;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.DatumDatasetWrapper;
import com.garralin.adf.dms.datasource.service.FeatureClassService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.FileStorageService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.MosaicDatasetService;
import com.garralin.adf.dms.datasource.service.TableDatasetService;
import com.garralin.adf.dms.datasource.service.ThumbService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.fs.IFileStorage;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Rolls back on any exception, checked ones included, that leaves a public method. So a validation
 * failure late in a call, such as the field checks in updateDatumFieldsInfo, also undoes the DAO
 * writes made earlier in the same call.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class DatumDatabaseServiceImpl implements DatumDatabaseService {
    private static final Logger log = LoggerFactory.getLogger(DatumDatabaseServiceImpl.class);

    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private FeatureClassService featureClassService;
    @Resource
    private MosaicDatasetService mosaicDatasetService;
    @Resource
    private TableDatasetService tableDatasetService;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private DsDatumFieldsDao datumFieldsDao;
    @Resource
    private DsDatumDao datumDao;
    @Resource
    private FileModelService fileModelService;
    @Resource
    private FileDataService fileDataService;
    @Resource
    private SysLogService sysLogService;
    @Resource
    private ThumbService thumbService;
    @Resource
    private FileStorageService fileStorageService;

    //拓展服务
    private DatumDatasetWrapper datumDatasetWrapper = null;

    /**
     * With required=false the context starts even when no DatumDatasetWrapper bean exists. The
     * field then stays null, and the wrap steps in getDatasetDetail and convertSimpleDatasetDTO
     * are skipped.
     */
    @Autowired(required = false)
    public void initDatumDatasetWrapper(DatumDatasetWrapper datumDatasetWrapper) {
        this.datumDatasetWrapper = datumDatasetWrapper;
    }

    @Override
    public boolean testConnect(DataSourceDTO dataSourceDTO) {
        // Only checks the stored url JSON and opens no connection. The result is true only when a
        // geodatabase key is set and the file storage key list has at least one entry, so a JSON
        // text whose storage key list is empty gives false.
        String url = dataSourceDTO.getUrl();
        if (StringUtil.isEmptyOrWhiteSpace(url))
            throw new RuntimeException("未设置存储数据库与存储节点！");
        DatumDatabaseUrlDTO urlDTO = JSON.parseObject(url, DatumDatabaseUrlDTO.class);
        // Turns a null parse result into the format error, so the return expression below never
        // reads from a null DTO.
        Assert.notNull(urlDTO, "请检查url格式！");

        return urlDTO.getGeoDatabaseKey() != null && urlDTO.getFileStorageKeys() != null && urlDTO.getFileStorageKeys().size() > 0;
    }

    // 获取文件数据库列表
    @Override
    public List<DatumDatabaseDTO> listDatumDatabase(List<DataStoreTypeEnum> dataStoreTypes, String keyword) {
        return listDatumDatabase(dataStoreTypes,keyword,null);
    }

    @Override
    public List<DatumDatabaseDTO> listDatumDatabase(List<DataStoreTypeEnum> dataStoreTypes, String keyword,String category) {
        // Asks the manager only for the DatumDatabase source type. That restriction is what makes
        // each element safe to cast to DatumDatabaseDTO in the next step.
        List<DataSourceDTO> list = dataSourceManager.listDataSource(dataStoreTypes, Collections.singletonList(DataSourceTypeEnum.DatumDatabase), keyword, category);
        return ListUtil.convertAll(list, f -> (DatumDatabaseDTO) f);
    }

    // 获取指定数据源详情
    @Override
    public DatumDatabaseDTO getDatumDatabaseDetail(String key) {
        return (DatumDatabaseDTO) dataSourceManager.getDataSourceDetail(key);
    }

    @Override
    public DatumDatabaseDTO getDatumDatabaseDetailWithOutPassWord(String key) {
        return (DatumDatabaseDTO) dataSourceManager.getDataSourceWithoutPassword(key);
    }

    // 获取数据库下的数据集列表
    @Override
    public DatasetPageList<SimpleDatasetDTO> listDatumDataset(String dsKey, List<DatumDatasetTypeEnum> datumTypes, String keyword, Integer pageIndex, Integer rows) {
        // Loads every datum of the source and then filters in memory. The type filter applies only
        // when a non-empty type list is given, and a null or empty list keeps every type.
        List<DsDatum> dsDatumList = datumDao.selectByDsKey(dsKey);
        if (datumTypes != null && datumTypes.size() > 0) {
            dsDatumList = ListUtil.findAll(dsDatumList, dsDatum -> datumTypes.contains(DatumDatasetTypeEnum.getByValue(dsDatum.getDatumDatasetType())));
        }
        // Matches the keyword against name or alias, both lower-cased with Locale.ROOT so the
        // result does not depend on the server locale. Example: keyword "Road" keeps a dataset
        // named "ROADS".
        if (StringUtil.isNotEmpty(keyword))
            dsDatumList = ListUtil.findAll(dsDatumList, dsDatum -> dsDatum.getName().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)) ||
                    dsDatum.getAliasName().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)));

        List<SimpleDatasetDTO> result = new ArrayList<>();
        // The three known types are seeded with zero so each appears in typeCounts even with no
        // match. Counts are taken over the whole filtered list, not over one page, and a stored
        // type value outside the three gets its own key starting at 1.
        Map<Integer, Integer> typeCount = new HashMap<>();
        typeCount.put(DatumDatasetTypeEnum.DatumDataset.getValue(), 0);
        typeCount.put(DatumDatasetTypeEnum.GeoDatumDataset.getValue(), 0);
        typeCount.put(DatumDatasetTypeEnum.GeoMosaicDatumDataset.getValue(), 0);
        for (DsDatum dsDatum : dsDatumList) {
            SimpleDatasetDTO simpleDatasetDTO = convertSimpleDatasetDTO(dsDatum);
            result.add(simpleDatasetDTO);
            typeCount.put(dsDatum.getDatumDatasetType(), typeCount.get(dsDatum.getDatumDatasetType()) == null ? 1 : typeCount.get(dsDatum.getDatumDatasetType()) + 1);
        }

        // The full filtered list goes in together with pageIndex and rows, so any slicing into
        // pages is left to DatasetPageList.
        DatasetPageList<SimpleDatasetDTO> datasetPageList = new DatasetPageList<>(result, pageIndex, rows);
        datasetPageList.setTypeCounts(typeCount);
        return datasetPageList;
    }

    @Override
    public List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO) {
        // Same conversion as listDatumDataset, but with no type or keyword filter and no paging.
        List<DsDatum> dsDatumList = datumDao.selectByDsKey(dataSourceDTO.getKey());
        List<SimpleDatasetDTO> result = new ArrayList<>();
        for (DsDatum dsDatum : dsDatumList) {
            SimpleDatasetDTO simpleDatasetDTO = convertSimpleDatasetDTO(dsDatum);
            result.add(simpleDatasetDTO);
        }
        return result;
    }


    // 获取数据集详情信息
    @Override
    public DatumDatasetDTO getDatasetDetail(String id) {
        // The id carries both the data source key and the dataset name, which DatasetUtil splits
        // apart before the overload below is called.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DataSourceDTO dataSourceDTO = getDatumDatabaseDetail(datasetNameInfo.getDsKey());
        return getDatasetDetail(dataSourceDTO, datasetNameInfo.getName());
    }

    @Override
    public DatumDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String name) {
        // Datum rows are looked up by source key and name. The datum type then picks which kind of
        // geodatabase dataset to read: Table, FeatureClass or MosaicDataset.
        DsDatum dsDatum = datumDao.selectByDsKeyAndName(dataSourceDTO.getKey(), name);
        Assert.notNull(dsDatum, "文件数据集不存在！");
        DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(dsDatum.getDatumDatasetType());
        DatasetTypeEnum datasetType = DatasetTypeEnum.Unknown;
        switch (datumType) {
            case DatumDataset:
                datasetType = DatasetTypeEnum.Table;
                break;
            case GeoDatumDataset:
                datasetType = DatasetTypeEnum.FeatureClass;
                break;
            case GeoMosaicDatumDataset:
                datasetType = DatasetTypeEnum.MosaicDataset;
                break;
        }

        // The caller must pass a DatumDatabaseDTO, because its linked geodatabase is where the
        // actual dataset and its fields live.
        DatumDatabaseDTO datumDatabaseDTO = (DatumDatabaseDTO) dataSourceDTO;
        Assert.notNull(datumDatabaseDTO, "文件数据库不存在！");
        Assert.notNull(datumDatabaseDTO.getGeoDatabase(), "关联的空间数据库不存在！");
        DatasetDTO datasetDTO = geoDatabaseService.getDatasetDetail(datumDatabaseDTO.getGeoDatabase(), datasetType, dsDatum.getName());
        DatumDatasetDTO datumDatasetDTO;
        List<FieldDTO> fieldDTOList;
        // Builds the DTO subclass that matches the geodatabase type and copies the shared
        // properties across. The field definitions are taken from the geodatabase dataset, and the
        // default branch covers Table.
        switch (datasetType) {
            case FeatureClass:
                datumDatasetDTO = new GeoDatumDatasetDTO();
                BeanUtils.copyProperties(datasetDTO, datumDatasetDTO);
                fieldDTOList = ((FeatureClassDTO) datasetDTO).getFields();
                break;
            case MosaicDataset:
                datumDatasetDTO = new GeoMosaicDatumDatasetDTO();
                BeanUtils.copyProperties(datasetDTO, datumDatasetDTO);
                fieldDTOList = ((MosaicDatasetDTO) datasetDTO).getFields();
                break;
            default:
                datumDatasetDTO = new DatumDatasetDTO();
                BeanUtils.copyProperties(datasetDTO, datumDatasetDTO);
                fieldDTOList = ((TableDatasetDTO) datasetDTO).getFields();
                break;
        }
        // Overwrites what was copied from the geodatabase dataset, so the result carries the datum
        // id, type and name. The geodatabase dataset id is kept separately in geoDatasetId.
        datumDatasetDTO.setId(dsDatum.getDatasetId());
        datumDatasetDTO.setDsKey(dataSourceDTO.getKey());
        datumDatasetDTO.setName(dsDatum.getName());
        datumDatasetDTO.setAliasName(dsDatum.getAliasName());
        datumDatasetDTO.setDatumType(datumType.getValue());
        datumDatasetDTO.setGeoDatasetId(dsDatum.getGeoDatasetId());
        datumDatasetDTO.setType(DatasetTypeEnum.DatumDataset.getValue());
        datumDatasetDTO.setTypeDesc(DatasetTypeEnum.DatumDataset.getDesc());

        // 字段信息
        datumDatasetDTO.setFields(new ArrayList<>());
        // Only stored flag rows whose name still matches a geodatabase field are returned,
        // compared trimmed and case-insensitively. The order follows the stored rows, and a
        // geodatabase field with no flag row is left out.
        List<DsDatumField> dsDatumFieldList = datumFieldsDao.selectByDatasetId(dsDatum.getDatasetId());
        for (DsDatumField dsDatumField : dsDatumFieldList) {
            FieldDTO fieldDTO = ListUtil.find(fieldDTOList, f -> f.getName().trim().equalsIgnoreCase(dsDatumField.getName().trim()));
            if (fieldDTO != null) {
                DatumFieldDTO datumFieldDTO = new DatumFieldDTO();
                BeanUtils.copyProperties(fieldDTO, datumFieldDTO);
                datumFieldDTO.setDatumName(ConstantsValue.boolValue(dsDatumField.getDatumName()));
                datumFieldDTO.setIdentify(ConstantsValue.boolValue(dsDatumField.getIdentify()));
                datumFieldDTO.setSystemField(ConstantsValue.boolValue(dsDatumField.getSystem()));
                datumDatasetDTO.getFields().add(datumFieldDTO);
            }
        }
        // Every field flagged identify is listed, but only the first field flagged as name becomes
        // datumNameField. If none is flagged, datumNameField stays unset.
        List<DatumFieldDTO> identifyFields=ListUtil.findAll(datumDatasetDTO.getFields(), DatumFieldDTO::getIdentify);
        datumDatasetDTO.setIdentifyFields(ListUtil.convertAll(identifyFields, FieldDTO::getName));
        DatumFieldDTO datumNameField = ListUtil.find(datumDatasetDTO.getFields(), DatumFieldDTO::getDatumName);
        if (datumNameField != null)
            datumDatasetDTO.setDatumNameField(datumNameField.getName());
        // Model ids are stored as a comma list with a trailing comma. Example: "3,7," is cut to
        // "3,7" and parsed to [3, 7], while "," becomes the empty string and yields an empty list.
        String fileModelIds = dsDatum.getDataModelIds();
        if (dsDatum.getDataModelIds().endsWith(",")) {
            fileModelIds = fileModelIds.substring(0, fileModelIds.length() - 1);
        }
        final List<Long> fileModelIdList = fileModelIds.isEmpty() ? new ArrayList<>() : ListUtil.convertAll(fileModelIds.split(","), Long::parseLong);
        // Loads every file model and keeps only those whose id is in the parsed list.
        List<FileModelDTO> allFileModels = fileModelService.list(null);
        allFileModels = ListUtil.findAll(allFileModels, f -> fileModelIdList.contains(f.getModelId()));
        datumDatasetDTO.setFileModels(allFileModels);
        // Attaches the source detail without its password.
        datumDatasetDTO.setDataSource(getDatumDatabaseDetailWithOutPassWord(dataSourceDTO.getKey()));
        //扩展
        if (datumDatasetWrapper != null) {
            // The wrapper may return a replacement detail. A null return keeps the DTO built here.
            DatumDatasetDTO wrapperDataset = datumDatasetWrapper.wrapDatumDatasetDetail(datumDatasetDTO);
            if (wrapperDataset != null)
                return wrapperDataset;
        }
        return datumDatasetDTO;
    }

    // 创建数据集
    @Override
    public String createDatumDataset(DatumDatasetCreateDTO createDTO) {
        // Rejects a duplicate name within the datum database before anything is created in the
        // geodatabase.
        DsDatum sameNameDatum = datumDao.selectByDsKeyAndName(createDTO.getDsKey(), createDTO.getName());
        Assert.isNull(sameNameDatum, "已存在同名数据集！");
        DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(createDTO.getDatumDatasetType());
        DatumDatabaseDTO datumDatabaseDTO = (DatumDatabaseDTO)dataSourceManager.getDataSourceDetail(createDTO.getDsKey());
        Assert.notNull(datumDatabaseDTO, "获取数据源详情失败！");
        DatabaseDTO geoDatabase = datumDatabaseDTO.getGeoDatabase();

        // Captured before checkDatumField changes createDTO.getFields() in place. Later, any
        // stored field whose upper-cased name is missing from this list is flagged system, and
        // that includes fields the geodatabase service adds by itself. Example: user fields [code,
        // F_DATANAME] give [CODE, F_DATANAME], so F_DATANAME is not flagged system even though its
        // definition is the system one.
        List<String> userFieldNames = ListUtil.convertAll(createDTO.getFields(), f -> f.getName().toUpperCase(Locale.ROOT));
        // Validates the identify and name flags and returns the user fields with the system fields
        // first.
        List<FieldDTO> fields = checkDatumField(createDTO.getFields());
        String geoDatasetId;
        List<DsDatumField> dsDatumFieldList;
        String datumDatasetId;
        // The same name gives a differently typed id when a model dataset type is present, and
        // that id is the key for the DsDatum row, its field rows, thumbnails and file data.
        if (createDTO.getModelDatasetType() == null)
            datumDatasetId = DatasetUtil.getDatasetId(datumDatabaseDTO.getKey(), DatasetTypeEnum.DatumDataset, createDTO.getName());
        else datumDatasetId = DatasetUtil.getDatasetId(datumDatabaseDTO.getKey(), DatasetTypeEnum.ModelDataset, createDTO.getName());
        // Creates the geodatabase table, then reads it back so the flag rows follow the fields as
        // they were actually created. The FieldDTO overload of convertToDsDatumField is used,
        // which starts every flag false.
        switch (datumType) {
            case DatumDataset: {
                TableCreateDTO tableCreateDTO = new TableCreateDTO();
                tableCreateDTO.setDsKey(geoDatabase.getKey());
                tableCreateDTO.setName(createDTO.getName());
                tableCreateDTO.setAliasName(createDTO.getAliasName());
                tableCreateDTO.setFields(fields);
                geoDatasetId = tableDatasetService.createTable(tableCreateDTO);
                TableDatasetDTO tableDataset = (TableDatasetDTO) geoDatabaseService.getDatasetDetail(geoDatabase, DatasetTypeEnum.Table, createDTO.getName());
                dsDatumFieldList = ListUtil.convertAll(tableDataset.getFields(), f -> convertToDsDatumField(f, datumDatasetId));
                break;
            }
            // Same create-then-read-back pattern for a feature class, which also takes feature
            // type, data phase and srid.
            case GeoDatumDataset: {
                FeatureClassCreateDTO featureClassCreateDTO = new FeatureClassCreateDTO();
                featureClassCreateDTO.setDsKey(geoDatabase.getKey());
                featureClassCreateDTO.setName(createDTO.getName());
                featureClassCreateDTO.setAliasName(createDTO.getAliasName());
                featureClassCreateDTO.setFeatureType(createDTO.getFeatureType());
                featureClassCreateDTO.setDataPhase(createDTO.getDataPhase());
                featureClassCreateDTO.setSrid(createDTO.getSrid());
                featureClassCreateDTO.setFields(fields);
                geoDatasetId = featureClassService.createFeatureClass(featureClassCreateDTO);
                FeatureClassDTO featureClass = (FeatureClassDTO) geoDatabaseService.getDatasetDetail(geoDatabase, DatasetTypeEnum.FeatureClass, createDTO.getName());
                dsDatumFieldList = ListUtil.convertAll(featureClass.getFields(), f -> convertToDsDatumField(f, datumDatasetId));
                break;
            }
            // The mosaic dataset is created without fields. The fields, alias and data phase are
            // then applied by a follow-up update, and the dataset is read back only after that
            // update.
            case GeoMosaicDatumDataset: {
                MosaicDatasetCreateDTO mosaicDatasetCreateDTO = new MosaicDatasetCreateDTO();
                mosaicDatasetCreateDTO.setDsKey(geoDatabase.getKey());
                mosaicDatasetCreateDTO.setName(createDTO.getName());
                mosaicDatasetCreateDTO.setAliasName(createDTO.getAliasName());
                mosaicDatasetCreateDTO.setSrid(createDTO.getSrid());
                mosaicDatasetCreateDTO.setDataPhase(createDTO.getDataPhase());
                mosaicDatasetCreateDTO.setBandCount(-1);
                mosaicDatasetCreateDTO.setPixelDataType(0);
                mosaicDatasetCreateDTO.setInvalidValue(0.0);
                geoDatasetId = mosaicDatasetService.createMosaicDataset(mosaicDatasetCreateDTO);
                MosaicDatasetEditDTO mosaicDatasetEditDTO = new MosaicDatasetEditDTO();
                mosaicDatasetEditDTO.setId(geoDatasetId);
                mosaicDatasetEditDTO.setAliasName(createDTO.getAliasName());
                mosaicDatasetEditDTO.setDataPhase(createDTO.getDataPhase());
                FieldsEditDTO fieldsEditDTO = new FieldsEditDTO();
                fieldsEditDTO.setAddFields(fields);
                mosaicDatasetEditDTO.setFields(fieldsEditDTO);
                mosaicDatasetService.updateMosaicDataset(mosaicDatasetEditDTO);
                MosaicDatasetDTO mosaicDataset = (MosaicDatasetDTO) geoDatabaseService.getDatasetDetail(geoDatabase, DatasetTypeEnum.MosaicDataset, createDTO.getName());
                dsDatumFieldList = ListUtil.convertAll(mosaicDataset.getFields(), f -> convertToDsDatumField(f, datumDatasetId));
                break;
            }
            // Datum types other than the three handled ones are rejected here, before any datum
            // rows are written.
            default:
                throw new RuntimeException("不支持的文件数据集类型！");
        }

        // Uses the list after checkDatumField has changed it. Identify and name flags set on a
        // clashing user field were copied onto the system definition, so the identify fields that
        // were already checked are still found here.
        List<String> identifyFieldList = ListUtil.convertAll(ListUtil.findAll(createDTO.getFields(), DatumFieldDTO::getIdentify), f -> f.getName().toUpperCase(Locale.ROOT));
        List<DatumFieldDTO> nameFields = ListUtil.findAll(createDTO.getFields(), DatumFieldDTO::getDatumName);
        List<String> nameFieldList = ListUtil.convertAll(nameFields, f -> f.getName().toUpperCase(Locale.ROOT));
        // Sets flags on the created field rows by upper-cased name: identify and name come from
        // the user's flags, and system is set when the field is not one the user sent.
        dsDatumFieldList.forEach(field -> {
            if (identifyFieldList.contains(field.getName().toUpperCase(Locale.ROOT)))
                field.setIdentify(ConstantsValue.TRUE_SHORT);
            if (nameFieldList.contains(field.getName().toUpperCase(Locale.ROOT)))
                field.setDatumName(ConstantsValue.TRUE_SHORT);
            if (!userFieldNames.contains(field.getName().toUpperCase(Locale.ROOT)))
                field.setSystem(ConstantsValue.TRUE_SHORT);
        });

        // The field rows are written before the DsDatum row. If a later step throws, the
        // class-level rollback removes them again.
        datumFieldsDao.batchInsert(dsDatumFieldList);

        DsDatum dsDatum = new DsDatum();
        dsDatum.setDatasetId(datumDatasetId);
        dsDatum.setGeoDatasetId(geoDatasetId);
        dsDatum.setDataStoreKey(createDTO.getDsKey());
        dsDatum.setSpatialDsKey(geoDatabase.getKey());
        dsDatum.setName(createDTO.getName());
        dsDatum.setAliasName(createDTO.getAliasName());
        dsDatum.setDatumDatasetType(createDTO.getDatumDatasetType());
        // Stored with a trailing comma, e.g. [3, 7] becomes "3,7,". That is the form
        // getDatasetDetail trims and getDatumDatasetByFileModel searches with "id,".
        final List<String> fileModelIds = ListUtil.convertAll(createDTO.getFileModelIds(), Object::toString);
        dsDatum.setDataModelIds(String.join(",", fileModelIds) + ",");
        // Srid is kept as a long, and a null feature type stays null.
        dsDatum.setSrid(createDTO.getSrid().longValue());
        dsDatum.setFeatureType(createDTO.getFeatureType() == null ? null : (long) createDTO.getFeatureType());

        // Logging defaults to the datum event and datum type description. When a model dataset
        // type is given, both switch to the model event and the model type description, and the
        // model type is stored on the row.
        int eventId = LogEventIdConstants.Event_DatumDataset;
        String log = String.format("创建%s：%s > %s", datumType.getDesc(), datumDatabaseDTO.getName(), dsDatum.getName());
        if (createDTO.getModelDatasetType() != null) {
            ModelDatasetTypeEnum modelType = ModelDatasetTypeEnum.getByValue(createDTO.getModelDatasetType());
            dsDatum.setModelType(modelType.getValue());
            eventId = LogEventIdConstants.Event_ModelDataset;
            log = String.format("创建%s：%s > %s", modelType.getDesc(), datumDatabaseDTO.getName(), dsDatum.getName());
        } else dsDatum.setModelType(null);
        datumDao.insert(dsDatum);
        sysLogService.addLog(eventId, log);

        return datumDatasetId;
    }

    // 更新数据集元数据
    @Override
    public void updateDatumDataset(DatumDatasetEditDTO editDTO) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(editDTO.getId());
        DsDatum dsDatum = datumDao.selectByPrimaryKey(editDTO.getId());
        Assert.notNull(dsDatum, "文件数据集不存在！");
        DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(dsDatum.getDatumDatasetType());
        FieldsEditDTO fieldsEditDTO = null;
        // The field lists are copied element by element so they can be passed on as FieldDTO
        // lists. The flag rows are updated first, so a broken name or identify rule throws before
        // the geodatabase dataset is changed.
        if (editDTO.getFields() != null) {
            fieldsEditDTO = new FieldsEditDTO();
            fieldsEditDTO.setAddFields(ListUtil.convertAll(editDTO.getFields().getAddFields(), item -> item));
            fieldsEditDTO.setUpdateFields(ListUtil.convertAll(editDTO.getFields().getUpdateFields(), item -> item));
            fieldsEditDTO.setDeleteFields(editDTO.getFields().getDeleteFields());
            updateDatumFieldsInfo(dsDatum.getDatasetId(), editDTO.getFields());
        }
        // A null fieldsEditDTO passes the edit on with no field changes, so only alias and, where
        // it applies, data phase change.
        switch (datumType) {
            case DatumDataset: {
                TableEditDTO tableEditDTO = new TableEditDTO();
                tableEditDTO.setId(dsDatum.getGeoDatasetId());
                tableEditDTO.setAliasName(editDTO.getAliasName());
                tableEditDTO.setFields(fieldsEditDTO);
                tableDatasetService.updateTable(tableEditDTO);
                break;
            }
            case GeoDatumDataset: {
                FeatureClassEditDTO featureClassEditDTO = new FeatureClassEditDTO();
                featureClassEditDTO.setId(dsDatum.getGeoDatasetId());
                featureClassEditDTO.setAliasName(editDTO.getAliasName());
                featureClassEditDTO.setDataPhase(editDTO.getDataPhase());
                featureClassEditDTO.setFields(fieldsEditDTO);
                featureClassService.updateFeatureClass(featureClassEditDTO);
                break;
            }
            case GeoMosaicDatumDataset: {
                MosaicDatasetEditDTO mosaicDatasetEditDTO = new MosaicDatasetEditDTO();
                mosaicDatasetEditDTO.setId(dsDatum.getGeoDatasetId());
                mosaicDatasetEditDTO.setAliasName(editDTO.getAliasName());
                mosaicDatasetEditDTO.setDataPhase(editDTO.getDataPhase());
                mosaicDatasetEditDTO.setFields(fieldsEditDTO);
                mosaicDatasetService.updateMosaicDataset(mosaicDatasetEditDTO);
                break;
            }
            default:
                throw new RuntimeException("不支持的文件数据集类型！");
        }

        // Only the alias and model ids are changed on the datum row, and the name stays as it is.
        dsDatum.setAliasName(editDTO.getAliasName());

        // Model ids are replaced only by a non-empty list. Null or empty keeps the stored ids, so
        // they cannot be cleared through this method.
        if (editDTO.getFileModelIds() != null && editDTO.getFileModelIds().size() > 0) {
            final List<String> fileModelIds = ListUtil.convertAll(editDTO.getFileModelIds(), Object::toString);
            dsDatum.setDataModelIds(String.join(",", fileModelIds) + ",");
        }

        datumDao.updateByPrimaryKey(dsDatum);

        // The source name for the log comes from the key decoded from the edit id. The model log
        // branch is chosen by the model type stored on the row.
        String datasourceName = dataSourceManager.getDataSourceName(datasetNameInfo.getDsKey());
        int eventId = LogEventIdConstants.Event_DatumDataset;
        String log = String.format("修改%s：%s > %s", datumType.getDesc(), datasourceName, dsDatum.getName());
        if (dsDatum.getModelType() != null) {
            ModelDatasetTypeEnum modelType = ModelDatasetTypeEnum.getByValue(dsDatum.getModelType());
            eventId = LogEventIdConstants.Event_ModelDataset;
            log = String.format("修改%s：%s > %s", modelType.getDesc(), datasourceName, dsDatum.getName());
        }
        sysLogService.addLog(eventId, log);
    }

    // 更新数据集字段元数据
    @Override
    public void updateDatumFields(String datasetId, DatumFieldsEditDTO fields) {
        DsDatum dsDatum = datumDao.selectByPrimaryKey(datasetId);
        Assert.notNull(dsDatum, "文件数据集不存在！");

        // The flag rows are validated and written before the geodatabase fields change, as in
        // updateDatumDataset. Here the fields argument must not be null.
        updateDatumFieldsInfo(datasetId, fields);
        FieldsEditDTO fieldsEditDTO = new FieldsEditDTO();
        fieldsEditDTO.setAddFields(ListUtil.convertAll(fields.getAddFields(), item -> item));
        fieldsEditDTO.setUpdateFields(ListUtil.convertAll(fields.getUpdateFields(), item -> item));
        fieldsEditDTO.setDeleteFields(fields.getDeleteFields());
        geoDatabaseService.updateDatasetFields(dsDatum.getGeoDatasetId(), fieldsEditDTO);
    }

    // 删除数据集
    @Override
    public void deleteDatumDataset(String id) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DsDatum dsDatum = datumDao.selectByPrimaryKey(id);
        Assert.notNull(dsDatum, "文件数据集不存在！");

        // A failure to delete the geodatabase dataset is logged and swallowed. The datum row,
        // field rows, thumbnails and file data keyed by this id are still removed.
        try {
            geoDatabaseService.deleteDataset(dsDatum.getGeoDatasetId());
        } catch (Exception e) {
            log.error("文件数据集对应的空间数据集删除失败！", e);
        }
        datumDao.deleteByPrimaryKey(dsDatum.getDatasetId());
        datumFieldsDao.deleteByDatasetId(dsDatum.getDatasetId());
        thumbService.deleteByDatasetId(id);
        fileDataService.deleteFileDataByDataset(id);

        DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(dsDatum.getDatumDatasetType());
        String datasourceName = dataSourceManager.getDataSourceName(datasetNameInfo.getDsKey());
        int eventId = LogEventIdConstants.Event_DatumDataset;
        String log = String.format("删除%s：%s > %s", datumType.getDesc(), datasourceName, dsDatum.getName());
        if (dsDatum.getModelType() != null) {
            ModelDatasetTypeEnum modelType = ModelDatasetTypeEnum.getByValue(dsDatum.getModelType());
            eventId = LogEventIdConstants.Event_ModelDataset;
            log = String.format("删除%s：%s > %s", modelType.getDesc(), datasourceName, dsDatum.getName());
        }
        sysLogService.addLog(eventId, log);
    }

    // 获取模型所属的数据集
    @Override
    public List<SimpleDatasetDTO> getDatumDatasetByFileModel(Long modelId) {
        // Searches with the trailing-comma form used when ids are stored, e.g. model 7 is looked
        // up as "7,".
        String fileModelId = modelId + ",";
        List<DsDatum> dsDatumList = datumDao.selectByFileModelId(fileModelId);
        List<SimpleDatasetDTO> result = new ArrayList<>();
        for (DsDatum dsDatum : dsDatumList) {
            SimpleDatasetDTO simpleDatasetDTO = convertSimpleDatasetDTO(dsDatum);
            result.add(simpleDatasetDTO);
        }
        return result;
    }

    // 查询空间数据集
    @Override
    public DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO queryFilterDTO) {
        DsDatum dsDatum = datumDao.selectByPrimaryKey(datasetId);
        Assert.notNull(dsDatum, "文件数据集不存在！");

        // When the caller asks for specific fields without F_DATAID, it is added, because the
        // thumbnail lookup keys rows by it. The filter object is changed in place, and
        // removeDataIdFld records that F_DATAID was not requested.
        List<String> queryFields = StringUtil.split(queryFilterDTO.getFields(), ",", f -> f);
        boolean removeDataIdFld = false;
        if (!"*".equals(queryFilterDTO.getFields()) && !queryFields.contains("F_DATAID")) {
            queryFields.add("F_DATAID");
            queryFilterDTO.setFields(String.join(",", queryFields));
            removeDataIdFld = true;
        }

        DataQueryResult queryResult = geoDatabaseService.queryGeoDataset(dsDatum.getGeoDatasetId(), queryFilterDTO);
        if (queryResult.getData() != null && queryResult.getData().size() > 0) {
            // Thumbnails are fetched in one call for all returned data ids, passing 64.
            List<ThumbDTO> thumbs = thumbService.queryThumbs(
                    ListUtil.convertAll(queryResult.getData(), f -> f.getAttributes().get("F_DATAID").toString()), 64);
            // The F_THUMB column is added, and the added F_DATAID is taken out of the field list,
            // only when at least one thumbnail came back. Rows without a thumbnail get null, and
            // the F_DATAID values stay in each row's attributes.
            if (thumbs != null && thumbs.size() > 0) {
                queryResult.getData().forEach(item -> {
                    String dataId = item.getAttributes().get("F_DATAID").toString();
                    ThumbDTO thumb = ListUtil.find(thumbs, f -> f.getDataId().equals(dataId));
                    item.getAttributes().put("F_THUMB", thumb == null ? null : thumb.getImageBase64());
                });
                queryResult.getFields().add(0, new ReturnField("F_THUMB","缩略图", FieldType.String.getValue()));
                if (removeDataIdFld){
                    ReturnField returnField=ListUtil.find(queryResult.getFields(),f->f.getName().equals("F_DATAID"));
                    queryResult.getFields().remove(returnField);
                }
            }
        }
        // Replaces the geodatabase dataset id with the datum id, so callers see the id they
        // queried with.
        queryResult.setId(datasetId);
        return queryResult;
    }

    // 查询数目
    @Override
    public long queryDataCount(String datasetId, QueryFilterBasicDTO queryFilterDTO) {
        DsDatum dsDatum = datumDao.selectByPrimaryKey(datasetId);
        Assert.notNull(dsDatum, "文件数据集不存在！");

        return geoDatabaseService.queryDataCount(dsDatum.getGeoDatasetId(), queryFilterDTO);
    }

    // 查询字段唯一值
    @Override
    public List<Object> queryDataFieldUniqValues(String datasetId, QueryFilterBasicDTO queryFilterDTO, Integer limit) {
        DsDatum dsDatum = datumDao.selectByPrimaryKey(datasetId);
        Assert.notNull(dsDatum, "文件数据集不存在！");

        return geoDatabaseService.queryDataFieldUniqValues(dsDatum.getGeoDatasetId(), queryFilterDTO, limit);
    }

    //获取空间数据集id
    @Override
    public String getGeoDatasetId(String datasetId) {
        // Returns null for an unknown datum instead of failing, and getDatumDatasetMeta passes
        // that null on to the manager.
        DsDatum dsDatum = datumDao.selectByPrimaryKey(datasetId);
        if (dsDatum == null)
            return null;
        return dsDatum.getGeoDatasetId();
    }

    //获取数据集meta信息
    @Override
    public DatasetMetaDTO getDatumDatasetMeta(String datasetId) {
        String geoDatasetId = getGeoDatasetId(datasetId);
        return dataSourceManager.getDatasetMeta(geoDatasetId);
    }

    // 根据要素objectId获取数据标识F_DATAID
    @Override
    public String getDatumDataId(String datasetId, Object objectId) {
        DsDatum dsDatum = datumDao.selectByPrimaryKey(datasetId);
        Assert.notNull(dsDatum, "文件数据集不存在！");

        // Reads only F_DATAID of the row with the given object id and uses the first result. It
        // returns null when there is no row or the value is null.
        DataQueryResult dataQueryResult = geoDatabaseService.queryByObjectId(dsDatum.getGeoDatasetId(),
                objectId, "F_DATAID", false);
        if (dataQueryResult != null && dataQueryResult.getData() != null && dataQueryResult.getData().size() > 0) {
            FeatureResult targetData = dataQueryResult.getData().get(0);
            if (targetData.getAttributes().get("F_DATAID") != null)
                return targetData.getAttributes().get("F_DATAID").toString();
        }

        return null;
    }

    // 获取数据集指定的目录树
    @Override
    public FileDataUnitDTO getDatasetFileData(String datasetId, Object objectId) {
        // Two-step lookup: object id to data id, then data id to file tree. The data id may be
        // null.
        String dataId = getDatumDataId(datasetId, objectId);
        return fileDataService.getFileDataTree(dataId);
    }

    // 获取数据集指定目录
    @Override
    public List<FilePathDTO> getDatasetFilePathList(String datasetId) {
        DsDatum dsDatum = datumDao.selectByPrimaryKey(datasetId);
        Assert.notNull(dsDatum, "文件数据集不存在！");
        List<FilePathDTO> filePathList = new ArrayList<>();
        List<DmFileData> fileDataList = fileDataService.getFileDataListByDatasetId(datasetId);
        // De-duplicates records by storage key and main path joined together, so each distinct
        // pair opens its storage once. Example: two records on storage s1 with main path /a give
        // one entry whose path is the storage url combined with /a.
        Map<String, String> map = new HashMap<>(0);
        for (DmFileData fileData : fileDataList) {
            String fileStorageKey = fileData.getServerId();
            String location = fileData.getMainPath();
            String key = fileStorageKey + location;
            if (map.containsKey(key)) {
                continue;
            }
            IFileStorage fileStorage = fileStorageService.openFileStorage(fileStorageKey);
            FilePathDTO filePath = new FilePathDTO();
            filePath.setFileStorageKey(fileStorageKey);
            filePath.setPath(fileStorage.combinePaths(fileStorage.getStorageUrl(), location));
            filePath.setLocation(location);
            map.put(key, filePath.getPath());
            filePathList.add(filePath);
        }
        return filePathList;
    }

    // 文件路径修复
    @Override
    public void repairFilePath(List<FilePathRepairDTO> repairList) {
        // Entries with no new path or an empty new path are dropped, and nothing happens if none
        // remain. The dataset id is taken from the first remaining entry, and every other entry
        // must match it.
        repairList = ListUtil.findAll(repairList, f -> f.getNewPath() != null && StringUtil.isNotEmpty(f.getNewPath().getPath()));
        if (repairList == null || repairList.size() == 0)
            return;
        String datasetId = repairList.get(0).getDatasetId();

        DsDatum dsDatum = datumDao.selectByPrimaryKey(datasetId);
        Assert.notNull(dsDatum, "文件数据集不存在！");
        // The geodatabase dataset id is decoded to find the geodatabase key, the dataset type and
        // the table names.
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(dsDatum.getGeoDatasetId());

        // 检查数据存储节点
        List<DataStoreTypeEnum> dataStoreTypes = new ArrayList<>();
        // Lists every file-storage source, with no source-type restriction, so each new path's
        // storage key can be resolved to its base url.
        dataStoreTypes.add(DataStoreTypeEnum.FileStorageSystem);
        List<DataSourceTypeEnum> dataSourceTypes = new ArrayList<>();
        List<DataSourceDTO> fileStorageList = dataSourceManager.listDataSource(dataStoreTypes, dataSourceTypes, null);
        for (FilePathRepairDTO item : repairList) {
            if (!datasetId.equals(item.getDatasetId()))
                throw new RuntimeException("请统一数据集标识！");
            FilePathDTO newFilePath = item.getNewPath();
            if (StringUtil.isEmptyOrWhiteSpace(newFilePath.getFileStorageKey()))
                throw new RuntimeException("请从存储节点选择路径：" + newFilePath.getPath());
            DataSourceDTO dataSource = ListUtil.find(fileStorageList, f -> f.getKey().equals(newFilePath.getFileStorageKey()));
            // After backslashes become slashes, the new path must start with the storage url, and
            // the rest becomes the location with a leading slash. Example: url "D:\data" and path
            // "D:/data/img" give "/img", and a path equal to the url gives "/".
            if (!newFilePath.getPath().replace("\\", "/").startsWith(dataSource.getUrl().replace("\\", "/")))
                throw new RuntimeException(String.format("转换后路径【%s】与存储节点不匹配", newFilePath.getPath()));
            String url = dataSource.getUrl().replace("\\", "/");
            String targetLocation = newFilePath.getPath().replace("\\", "/").substring(url.length());
            if (StringUtil.isEmptyOrWhiteSpace(targetLocation))
                targetLocation = "/";
            if (!targetLocation.startsWith("/"))
                targetLocation = "/" + targetLocation;
            item.getNewPath().setLocation(targetLocation);
        }

        DataSourceDTO targetDatabase = dataSourceManager.getGeoDatabaseDetail(nameInfo.getDsKey());
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(targetDatabase);
        ICursor cursor = null;
        try {
            // Mosaic rows live in a catalog table whose name puts "GWMD_" before the short name
            // and "_CAT" after it. Example: name "GEO.IMG" with short name "IMG" opens
            // "GEO.GWMD_IMG_CAT".
            boolean isMosaicDatum = nameInfo.getType() == DatasetTypeEnum.MosaicDataset.getValue();
            String tableName = isMosaicDatum ? nameInfo.getName().replace(nameInfo.getShortName(),"GWMD_"+nameInfo.getShortName()+"_CAT") : nameInfo.getName();
            ITable table = workspace.openTable(tableName);
            // F_SERVERID and F_LOCATION are written only when the table has an F_SERVERID column.
            boolean hasServerIdFld = table.getFields().findFieldIndex("F_SERVERID") > -1;

            // File records are indexed by data id, so each row's current storage key and main path
            // can be found without a query per row.
            Map<String, DmFileData> fileDataMap = new HashMap<>(0);
            List<DmFileData> fileDataList = fileDataService.getFileDataListByDatasetId(datasetId);
            for (DmFileData fileData : fileDataList)
                fileDataMap.put(fileData.getDataId(), fileData);
            cursor = table.updateRow(null);
            IRow row = null;
            // Each row is matched to a repair entry by its file record's storage key and main
            // path. Rows without F_DATAID, and rows that match no entry, are left unchanged.
            while ((row = cursor.nextRow()) != null) {
                Object dataIdObj = row.getValue("F_DATAID");
                if (dataIdObj == null)
                    continue;
                String fileStorageKey = fileDataMap.get(dataIdObj.toString()).getServerId();
                String location = fileDataMap.get(dataIdObj.toString()).getMainPath();
                FilePathRepairDTO repairItem = ListUtil.find(repairList, f -> fileStorageKey.equals(f.getSrcPath().getFileStorageKey())
                        && location.equals(f.getSrcPath().getLocation()));
                if (repairItem == null)
                    continue;

                if (hasServerIdFld) {
                    row.setValue("F_SERVERID", repairItem.getNewPath().getFileStorageKey());
                    row.setValue("F_LOCATION", repairItem.getNewPath().getLocation());
                }
                // For mosaic catalogs the urihash, with slashes normalized, is rewritten only when
                // it starts with the source path. Every occurrence of the source path is replaced
                // by the new path, and the old raw urihash text inside the raster value is swapped
                // for the new one. Example: "D:\old\a.tif" with source "D:/old" and new "E:/new"
                // becomes "E:/new/a.tif".
                if (isMosaicDatum) {
                    Object uriObject = row.getValue("urihash");
                    if (uriObject != null && StringUtil.isNotEmpty(uriObject.toString())) {
                        String uri = uriObject.toString().replace("\\", "/");
                        String srcPath = repairItem.getSrcPath().getPath().replace("\\", "/");
                        if (uri.startsWith(srcPath)) {
                            String oldPath = row.getValue("urihash").toString();
                            String mewUri = uri.replace(srcPath, repairItem.getNewPath().getPath());
                            row.setValue("urihash", mewUri.replace("\\", "/"));

                            String raster = row.getValue("raster").toString();
                            raster = raster.replace(oldPath, mewUri.replace("\\", "/"));
                            row.setValue("raster", raster);
                        }
                    }
                }
                String dataId = dataIdObj.toString();
                // The row is written back first, and then the matching file-data record is moved
                // to the new location.
                cursor.updateRow(row);
                // 更新数据记录位置
                updateDataPath(dataId, repairItem);
            }
        } finally {
            // Runs whether the loop finishes or throws, releasing the cursor before the workspace
            // that owns it is closed.
            if (cursor != null)
                cursor.release();
            if (workspace != null)
                workspace.close();
        }
    }

    // 获取系统字段信息
    @Override
    public List<DatumFieldDTO> getSystemFields() {
        // Five fixed definitions, each marked system with identify and name off. The string
        // lengths given here are the sizes the created datasets receive.
        List<DatumFieldDTO> systemFieldList = new ArrayList<>();
        Field dataIdFld = new Field("F_DATAID", "数据ID", FieldType.String, 32);
        systemFieldList.add(convertToDatumField(dataIdFld));

        Field dataNameFld = new Field("F_DATANAME", "数据名称", FieldType.String, 255);
        systemFieldList.add(convertToDatumField(dataNameFld));

        Field dataSize = new Field("F_DATASIZE", "数据大小", FieldType.Long);
        systemFieldList.add(convertToDatumField(dataSize));

        Field srcDataPath = new Field("F_SRCDATAPATH", "源文件目录", FieldType.String, 500);
        systemFieldList.add(convertToDatumField(srcDataPath));

        Field location = new Field("F_LOCATION", "目标文件目录", FieldType.String, 500);
        systemFieldList.add(convertToDatumField(location));

        return systemFieldList;
    }

    /**
     * Needs at least one identify field and exactly one name field. A user field whose name
     * matches a system field case-insensitively is removed, and its flags move onto the system
     * definition. The system fields are then put first, and the caller's list is changed in place.
     * Example: [F_DATANAME(name), CODE(identify)] becomes [F_DATAID, F_DATANAME(name), F_DATASIZE,
     * F_SRCDATAPATH, F_LOCATION, CODE(identify)].
     */
    private List<FieldDTO> checkDatumField(List<DatumFieldDTO> datumFieldList) {
        DatumFieldDTO identifyField = ListUtil.find(datumFieldList, DatumFieldDTO::getIdentify);
        Assert.notNull(identifyField, "请设置标识字段！");

        List<DatumFieldDTO> nameFields = ListUtil.findAll(datumFieldList, DatumFieldDTO::getDatumName);
        if (nameFields.size() == 0)
            throw new RuntimeException("请设置名称字段！");
        if (nameFields.size() > 1)
            throw new RuntimeException("仅一个字段可设置为名称字段！");

        List<DatumFieldDTO> systemFields = getSystemFields();
        systemFields.forEach(field -> {
            DatumFieldDTO item = ListUtil.find(datumFieldList, f -> f.getName().equalsIgnoreCase(field.getName()));
            if (item != null) {
                datumFieldList.remove(item);
                field.setIdentify(item.getIdentify());
                field.setDatumName(item.getDatumName());
            }
        });
        datumFieldList.addAll(0, systemFields);

        return ListUtil.convertAll(datumFieldList, f -> f);
    }

    /**
     * Wraps a geodatabase field definition as a system field with identify and name off, for
     * getSystemFields.
     */
    private DatumFieldDTO convertToDatumField(com.garralin.adf.gis.geodb.field.Field field) {
        FieldDTO fieldDTO = FieldUtil.convertField(field);

        DatumFieldDTO datumField = new DatumFieldDTO();
        BeanUtils.copyProperties(fieldDTO, datumField);
        datumField.setDatumName(false);
        datumField.setIdentify(false);
        datumField.setSystemField(true);
        return datumField;
    }

    /**
     * Used for fields added in an edit. The name is trimmed and the identify and name flags come
     * from the DTO, but system is always false.
     */
    private DsDatumField convertToDsDatumField(DatumFieldDTO datumFieldDTO, String datasetId) {
        DsDatumField dsDatumField = new DsDatumField();
        dsDatumField.setName(datumFieldDTO.getName().trim());
        dsDatumField.setAliasName(datumFieldDTO.getAliasName());
        dsDatumField.setDatasetId(datasetId);
        dsDatumField.setIdentify(ConstantsValue.shortValue(datumFieldDTO.getIdentify()));
        dsDatumField.setDatumName(ConstantsValue.shortValue(datumFieldDTO.getDatumName()));
        dsDatumField.setSystem(ConstantsValue.FALSE_SHORT);
        return dsDatumField;
    }

    /**
     * Chosen when converting fields read back from the geodatabase, so every flag starts false.
     * createDatumDataset then sets the real flags by name.
     */
    private DsDatumField convertToDsDatumField(FieldDTO fieldDTO, String datasetId) {
        DsDatumField dsDatumField = new DsDatumField();
        dsDatumField.setName(fieldDTO.getName().trim());
        dsDatumField.setAliasName(fieldDTO.getAliasName());
        dsDatumField.setDatasetId(datasetId);
        dsDatumField.setIdentify(ConstantsValue.FALSE_VALUE.shortValue());
        dsDatumField.setDatumName(ConstantsValue.FALSE_VALUE.shortValue());
        dsDatumField.setSystem(ConstantsValue.FALSE_VALUE.shortValue());
        return dsDatumField;
    }

    /**
     * Builds a flag row from a name and alias as given, without trimming, with every flag off.
     */
    private DsDatumField buildDatumField(String name, String aliasName, String datasetId) {
        DsDatumField field = new DsDatumField();
        field.setDatasetId(datasetId);
        field.setName(name);
        field.setAliasName(aliasName);
        field.setDatumName(ConstantsValue.FALSE_VALUE.shortValue());
        field.setIdentify(ConstantsValue.FALSE_VALUE.shortValue());
        field.setSystem(ConstantsValue.FALSE_VALUE.shortValue());
        return field;
    }

    /**
     * Applies adds, updates and deletes to the stored flag rows and keeps an in-memory copy of
     * them, then checks the result: exactly one name field and at least one identify field.
     * Updates and deletes match by name case-insensitively. Example: stored [F_DATANAME(name),
     * CODE(identify)] with CODE updated to name gives two name fields, which throws and rolls back
     * the writes made in this call.
     */
    private void updateDatumFieldsInfo(String datasetId, DatumFieldsEditDTO fields) {
        // 更新字段库
        List<DsDatumField> dsDatumFieldList = datumFieldsDao.selectByDatasetId(datasetId);
        if (fields.getAddFields() != null) {
            List<DsDatumField> addFields = new ArrayList<>();
            for (DatumFieldDTO addField : fields.getAddFields()) {
                DsDatumField dsDatumField = convertToDsDatumField(addField, datasetId);
                addFields.add(dsDatumField);
            }
            if (addFields.size() > 0) {
                datumFieldsDao.batchInsert(addFields);
                dsDatumFieldList.addAll(addFields);
            }
        }
        if (fields.getUpdateFields() != null) {
            for (DatumFieldDTO updateField : fields.getUpdateFields()) {
                DsDatumField dsDatumField = ListUtil.find(dsDatumFieldList, f -> f.getName().equalsIgnoreCase(updateField.getName()));
                dsDatumField.setAliasName(updateField.getAliasName());
                dsDatumField.setDatumName(ConstantsValue.shortValue(updateField.getDatumName()));
                dsDatumField.setIdentify(ConstantsValue.shortValue(updateField.getIdentify()));
                datumFieldsDao.updateByPrimaryKey(dsDatumField);
            }
        }
        if (fields.getDeleteFields() != null) {
            for (String deleteField : fields.getDeleteFields()) {
                DsDatumField dsDatumField = ListUtil.find(dsDatumFieldList, f -> f.getName().equalsIgnoreCase(deleteField));
                datumFieldsDao.deleteByPrimaryKey(dsDatumField.getId());
                dsDatumFieldList.remove(dsDatumField);
            }
        }

        // 检查字段库
        List<DsDatumField> nameFields = ListUtil.findAll(dsDatumFieldList, f -> ConstantsValue.boolValue(f.getDatumName()));
        if (nameFields.size() == 0)
            throw new RuntimeException("请设置名称字段！");
        if (nameFields.size() > 1)
            throw new RuntimeException("仅一个字段可设置为名称字段！");

        DsDatumField identifyField = ListUtil.find(dsDatumFieldList, f -> ConstantsValue.boolValue(f.getIdentify()));
        if (identifyField == null)
            throw new RuntimeException("请设置标识字段！");
    }

    // 转换为简单数据集信息
    protected SimpleDatasetDTO convertSimpleDatasetDTO(DsDatum dsDatum) {
        SimpleDatasetDTO simpleDatasetDTO = new SimpleDatasetDTO();
        simpleDatasetDTO.setId(dsDatum.getDatasetId());
        simpleDatasetDTO.setName(dsDatum.getName());
        simpleDatasetDTO.setAliasName(dsDatum.getAliasName());
        simpleDatasetDTO.setType(DatasetTypeEnum.DatumDataset.getValue());
        simpleDatasetDTO.setTypeDesc(DatasetTypeEnum.DatumDataset.getDesc());
        simpleDatasetDTO.setDatumType(dsDatum.getDatumDatasetType());
        simpleDatasetDTO.setFeatureType(dsDatum.getFeatureType() == null ? null : dsDatum.getFeatureType().intValue());
        simpleDatasetDTO.setHasRender(StringUtil.isNotEmpty(dsDatum.getDatasetRender()));
        //拓展
        if (datumDatasetWrapper != null) {
            SimpleDatasetDTO wrapDataset = datumDatasetWrapper.wrapDatumDataset(simpleDatasetDTO);
            if (wrapDataset != null)
                return wrapDataset;
        }
        return simpleDatasetDTO;
    }

    // 更新数据记录位置
    protected void updateDataPath(String dataId, FilePathRepairDTO repairItem) {
        DmFileData fileData = fileDataService.getFileData(dataId);
        if (fileData == null)
            return;
        FilePathDTO newFilePath = repairItem.getNewPath();
        fileData.setMainPath(newFilePath.getLocation());
        fileData.setServerId(newFilePath.getFileStorageKey());
        List<FileDataUnit> files = JSONArray.parseArray(fileData.getCatalogFiles(), FileDataUnit.class);
        String srcLocation = repairItem.getSrcPath().getLocation().replace("\\", "/");
        String tarLocation = newFilePath.getLocation().replace("\\", "/");
        for (FileDataUnit file : files) {
            String fileLocation = file.getFileLocation().replace("\\", "/").substring(srcLocation.length());
            if (tarLocation.endsWith("/") && fileLocation.startsWith("/"))
                fileLocation = fileLocation.substring(1);
            fileLocation = tarLocation + fileLocation;
            file.setFileLocation(fileLocation);
            if (file.getServerId() != null)
                file.setServerId(newFilePath.getFileStorageKey());
        }
        fileData.setCatalogFiles(JSONArray.toJSONString(files));
        fileDataService.updateFileData(fileData);
    }
}
