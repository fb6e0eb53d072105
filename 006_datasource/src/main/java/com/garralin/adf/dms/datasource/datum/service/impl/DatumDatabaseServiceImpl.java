/*
 * Manages datum datasets. Each one is backed by a table, feature class or mosaic dataset in the
 * spatial database linked to a datum data source, and by a DsDatum row holding its name, alias,
 * type and file model ids. DsDatumField rows hold per-field identify, datum-name and system flags.
 * Creation checks the user's fields, appends fixed system fields, creates the spatial dataset,
 * reads its fields back and stores a flag row for each. Detail reads merge the spatial dataset's
 * field metadata with those stored flags. Callers address datasets by ids that DatasetUtil builds
 * from the data store key, type and name, and parses back to find the DsDatum row.
 */
package com.garralin.adf.dms.datasource.datum.service.impl;

import com.alibaba.fastjson.JSON;
import com.garralin.adf.dms.common.constant.ConstantsValue;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dao.DsDatumDao;
import com.garralin.adf.dms.datasource.dao.DsDatumFieldsDao;
import com.garralin.adf.dms.datasource.datum.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.datum.dto.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.datum.dto.DatumDatabaseUrlDTO;
import com.garralin.adf.dms.datasource.datum.dto.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.datum.dto.DatumFieldDTO;
import com.garralin.adf.dms.datasource.datum.dto.GeoDatumDatasetDTO;
import com.garralin.adf.dms.datasource.datum.dto.GeoMosaicDatumDatasetDTO;
import com.garralin.adf.dms.datasource.datum.dto.create.DatumDatasetCreateDTO;
import com.garralin.adf.dms.datasource.datum.dto.create.DatumDatasetEditDTO;
import com.garralin.adf.dms.datasource.datum.dto.create.DatumFieldsEditDTO;
import com.garralin.adf.dms.datasource.datum.dto.model.FileModelDTO;
import com.garralin.adf.dms.datasource.datum.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.datum.service.FileDataService;
import com.garralin.adf.dms.datasource.datum.service.FileModelService;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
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
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.entity.DsDatum;
import com.garralin.adf.dms.datasource.entity.DsDatumField;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.FeatureClassService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.MosaicDatasetService;
import com.garralin.adf.dms.datasource.service.TableDatasetService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.gis.geodb.field.Field;
import com.garralin.adf.gis.geodb.field.FieldType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * The class-level transaction rolls back the DAO writes made in one call when any exception
 * escapes. For example, flag rows inserted before a failing datumDao.insert, or flag edits made
 * before a failing spatial update, are undone.
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class DatumDatabaseServiceImpl implements DatumDatabaseService {
    private final static Logger log = LoggerFactory.getLogger(DatumDatabaseServiceImpl.class);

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

    /**
     * Contacts no server: the result comes only from the JSON in the url. It is true only when a
     * geo database key is set and the file storage key list holds at least one entry, so an empty
     * storage list gives false.
     */
    @Override
    public boolean testConnect(DataSourceDTO dataSourceDTO) {
        String url = dataSourceDTO.getUrl();
        if(StringUtil.isEmptyOrWhiteSpace(url)) {
            throw new RuntimeException("未设置存储数据库与存储节点！");
        }
        DatumDatabaseUrlDTO urlDTO = JSON.parseObject(url, DatumDatabaseUrlDTO.class);
        // Guards against the parser returning null, so the key checks below never dereference
        // null.
        Assert.notNull(urlDTO, "请检查url格式！");
        //检查当前存储数据库与存储节点是否存在
        return urlDTO.getGeoDatabaseKey() != null && urlDTO.getFileStorageKeys() != null && urlDTO.getFileStorageKeys().size() > 0;
    }

    @Override
    public List<DatumDatabaseDTO> listDatumDatabase(String keyword) {
        // Lists data sources of the datum store type, filtered by keyword, then loads the full
        // detail of each one by key. The cast relies on the manager returning DatumDatabaseDTO for
        // this type. An entry whose detail is null is dropped rather than failing the whole list.
        List<DataSourceDTO> list = dataSourceManager.listDataSource(Collections.singletonList(DataStoreTypeEnum.DatumDatabase), Collections.singletonList(DataSourceTypeEnum.DatumDatabase), keyword);
        List<DatumDatabaseDTO> resultList = new ArrayList<>();
        for(DataSourceDTO dataSourceDTO : list) {
            DatumDatabaseDTO datumDatabaseDTO = (DatumDatabaseDTO)dataSourceManager.getDataSourceDetail(dataSourceDTO.getKey());
            if(datumDatabaseDTO != null) {
                resultList.add(datumDatabaseDTO);
            }
        }
        return resultList;
    }

    @Override
    public DatumDatabaseDTO getDatumDatabaseDetail(String key) {
        return (DatumDatabaseDTO)dataSourceManager.getDataSourceDetail(key);
    }

    @Override
    public DatumDatabaseDTO getDatumDatabaseDetailWithOutPassWord(String key) {
        return (DatumDatabaseDTO)dataSourceManager.getDataSourceWithoutPassword(key);
    }

    @Override
    public List<SimpleDatasetDTO> listDatumDataset(String dsKey, List<DatumDatasetTypeEnum> datumTypes, String keyword) {
        List<DsDatum> dsDatumList = datumDao.selectByDsKey(dsKey);
        if(datumTypes != null && datumTypes.size() > 0) {
            dsDatumList = ListUtil.findAll(dsDatumList, dsDatum-> {
                return datumTypes.contains(DatumDatasetTypeEnum.getByValue(dsDatum.getDatumDatasetType()));
            });
        }
        if(StringUtil.isNotEmpty(keyword)) {
            // Matching is a case-insensitive substring test on name or alias. Locale.ROOT keeps
            // the case folding independent of the server's default locale. For example, keyword
            // "road" matches the name "ROADS".
            dsDatumList = ListUtil.findAll(dsDatumList, dsDatum -> {
                return dsDatum.getName().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)) || dsDatum.getAliasName().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
            });
        }
        List<SimpleDatasetDTO> result = new ArrayList<>();
        for(DsDatum dsDatum : dsDatumList) {
            SimpleDatasetDTO simpleDatasetDTO = convertSimpleDatasetDTO(dsDatum);
            result.add(simpleDatasetDTO);
        }
        return result;
    }

    @Override
    public List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO) {
        List<DsDatum> dsDatumList = datumDao.selectByDsKey(dataSourceDTO.getKey());
        List<SimpleDatasetDTO> result = new ArrayList<>();
        for(DsDatum dsDatum : dsDatumList) {
            SimpleDatasetDTO simpleDatasetDTO = convertSimpleDatasetDTO(dsDatum);
            result.add(simpleDatasetDTO);
        }
        return result;
    }

    @Override
    public DatumDatasetDTO getDatasetDetail(String id) {
        // Only the data store key is taken from the id here; the overload below parses the id
        // again to find the name.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DataSourceDTO dataSourceDTO = getDatumDatabaseDetail(datasetNameInfo.getDsKey());
        return getDatasetDetail(dataSourceDTO, id);
    }

    @Override
    public DatumDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String id) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DsDatum dsDatum = datumDao.selectByDsKeyAndName(datasetNameInfo.getDsKey(), datasetNameInfo.getName());
        Assert.notNull(dsDatum, "文件数据集不存在！");

        // Maps the datum type to the spatial dataset type: a plain datum dataset is a Table, a geo
        // datum dataset is a FeatureClass, a geo mosaic is a MosaicDataset. Any other value leaves
        // Unknown.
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
        DatumDatabaseDTO datumDatabaseDTO = (DatumDatabaseDTO)dataSourceDTO;
        Assert.notNull(datumDatabaseDTO, "文件数据库不存在！");
        Assert.notNull(datumDatabaseDTO.getGeoDatabase(), "关联的空间数据库不存在！");
        // The spatial dataset is looked up by the datum dataset's own name, the same name
        // createDatumDataset gave it.
        DatasetDTO datasetDTO = geoDatabaseService.getDatasetDetail(datumDatabaseDTO.getGeoDatabase(), datasetType, dsDatum.getName());

        DatumDatasetDTO datumDatasetDTO;
        List<FieldDTO> fieldDTOList;
        // Common properties are copied into the matching datum subclass, and the spatial field
        // list is kept for the flag merge below. Any type other than FeatureClass or MosaicDataset
        // falls to the default branch and is cast to TableDatasetDTO.
        switch (datasetType) {
            case FeatureClass:
                datumDatasetDTO = new GeoDatumDatasetDTO();
                BeanUtils.copyProperties(datasetDTO, datumDatasetDTO);
                fieldDTOList = ((FeatureClassDTO)datasetDTO).getFields();
                break;
            case MosaicDataset:
                datumDatasetDTO = new GeoMosaicDatumDatasetDTO();
                BeanUtils.copyProperties(datasetDTO, datumDatasetDTO);
                fieldDTOList = ((MosaicDatasetDTO)datasetDTO).getFields();
                break;
            default:
                datumDatasetDTO = new DatumDatasetDTO();
                BeanUtils.copyProperties(datasetDTO, datumDatasetDTO);
                fieldDTOList = ((TableDatasetDTO)datasetDTO).getFields();
                break;
        }
        // The copied spatial id is replaced by the datum dataset id, so callers address the datum
        // dataset; the spatial id stays available through geoDatasetId.
        String datumDatasetId = DatasetUtil.getDatasetId(dataSourceDTO.getKey(), DatasetTypeEnum.DatumDataset, dsDatum.getName());
        datumDatasetDTO.setId(datumDatasetId);
        datumDatasetDTO.setName(dsDatum.getName());
        datumDatasetDTO.setAliasName(dsDatum.getAliasName());
        datumDatasetDTO.setDatumType(datumType.getValue());
        datumDatasetDTO.setGeoDatasetId(dsDatum.getGeoDatasetId());
        datumDatasetDTO.setType(DatasetTypeEnum.DatumDataset.getValue());
        // The field list is rebuilt from the stored flag rows. Spatial fields without a flag row
        // are left out, and the output follows the order of the flag rows.
        datumDatasetDTO.setFields(new ArrayList<>());
        List<DsDatumField> dsDatumFieldList = datumFieldsDao.selectByDatasetId(dsDatum.getGeoDatasetId());
        for(DsDatumField dsDatumField : dsDatumFieldList) {
            // Names are compared trimmed and without case, which matches the trimmed names
            // convertToDsDatumField stores.
            FieldDTO fieldDTO = ListUtil.find(fieldDTOList, f -> f.getName().trim().equalsIgnoreCase(dsDatumField.getName().trim()));
            //数据库中存在元数据中删除的字段
            if(fieldDTO != null) {
                DatumFieldDTO datumFieldDTO = new DatumFieldDTO();
                BeanUtils.copyProperties(fieldDTO, datumFieldDTO);
                // Stored flags are shorts; only TRUE_VALUE counts as set, and a null flag reads as
                // false.
                datumFieldDTO.setDatumName(dsDatumField.getDatumName() != null && dsDatumField.getDatumName().equals(ConstantsValue.TRUE_VALUE.shortValue()));
                datumFieldDTO.setIdentify(dsDatumField.getIdentify() != null && dsDatumField.getIdentify().equals(ConstantsValue.TRUE_VALUE.shortValue()));
                datumFieldDTO.setSystemField(dsDatumField.getSystem() != null && dsDatumField.getSystem().equals(ConstantsValue.TRUE_VALUE.shortValue()));
                datumDatasetDTO.getFields().add(datumFieldDTO);
            }
        }
        //创建标识字段，指定文件名字段
        List<DatumFieldDTO> identifyFields = ListUtil.findAll(datumDatasetDTO.getFields(), DatumFieldDTO::getIdentify);
        // Identify fields form a list, since several may be marked. Only the first datum-name
        // field is used, and the create and edit checks allow just one.
        datumDatasetDTO.setIdentifyFields(ListUtil.convertAll(identifyFields, FieldDTO::getName));
        DatumFieldDTO datumNameField = ListUtil.find(datumDatasetDTO.getFields(), DatumFieldDTO::getDatumName);
        datumDatasetDTO.setDatumNameField(datumNameField.getName());

        String fileModelIds = dsDatum.getDataModelIds();
        // Model ids are stored with a trailing comma. For example, "3,7," is cut to "3,7" and
        // parsed into [3, 7]. A stored "," becomes "" and yields an empty list instead of a parse
        // error.
        if (dsDatum.getDataModelIds().endsWith(",")) {
            fileModelIds = fileModelIds.substring(0, fileModelIds.length() - 1);
        }
        List<Long> fileModelIdList = fileModelIds.isEmpty() ? new ArrayList<>() : ListUtil.convertAll(fileModelIds.split(","), Long::parseLong);
        // All file models are fetched, then only those whose id is in the stored list are kept.
        List<FileModelDTO> allFileModels = fileModelService.list(null);
        allFileModels = ListUtil.findAll(allFileModels, f -> fileModelIdList.contains(f.getModelId()));
        datumDatasetDTO.setFileModels(allFileModels);
        datumDatasetDTO.setDataSource(getDatumDatabaseDetailWithOutPassWord(datasetNameInfo.getDsKey()));
        return datumDatasetDTO;
    }

    @Override
    public String createDatumDataset(DatumDatasetCreateDTO createDTO) {
        DsDatum sameNameDatum = datumDao.selectByDsKeyAndName(createDTO.getDsKey(), createDTO.getName());
        Assert.isNull(sameNameDatum, "已存在同名文件数据集！");

        DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(createDTO.getDatumDatasetType());
        DatumDatabaseDTO datumDatabaseDTO = (DatumDatabaseDTO)dataSourceManager.getDataSourceDetail(createDTO.getDsKey());
        Assert.notNull(datumDatabaseDTO, "获取数据源详情失败！");
        DatabaseDTO geoDatabase = datumDatabaseDTO.getGeoDatabase();

        //解析自定义字段与系统字段
        List<String> userFieldNames = ListUtil.convertAll(createDTO.getFields(), f -> f.getName().toUpperCase(Locale.ROOT));
        // Returns the user's fields plus the eight system fields. It also changes
        // createDTO.getFields() in place, so the flag lookups further down read the completed
        // list.
        List<FieldDTO> fields = checkDatumField(createDTO.getFields());
        String datasetId = "";
        List<DsDatumField> allFields;
        switch (datumType) {
            case DatumDataset:
                TableCreateDTO tableCreateDTO = new TableCreateDTO();
                tableCreateDTO.setDsKey(geoDatabase.getKey());
                tableCreateDTO.setName(createDTO.getName());
                tableCreateDTO.setAliasName(createDTO.getAliasName());
                tableCreateDTO.setFields(fields);
                datasetId = tableDatasetService.createTable(tableCreateDTO);
                TableDatasetDTO tableDataset = (TableDatasetDTO)geoDatabaseService.getDatasetDetail(geoDatabase, DatasetTypeEnum.Table, createDTO.getName());
                // Flag rows are built from every field the spatial dataset reports after creation,
                // not from the request. All their flags start false and are set by name below.
                allFields = ListUtil.convertAll(tableDataset.getFields(), f -> convertToDsDatumField(f, tableDataset.getId()));
                break;
            case GeoDatumDataset:
                FeatureClassCreateDTO featureClassCreateDTO = new FeatureClassCreateDTO();
                featureClassCreateDTO.setDsKey(geoDatabase.getKey());
                featureClassCreateDTO.setName(createDTO.getName());
                featureClassCreateDTO.setAliasName(createDTO.getAliasName());
                featureClassCreateDTO.setFeatureType(createDTO.getFeatureType());
                featureClassCreateDTO.setDataPhase(createDTO.getDataPhase());
                featureClassCreateDTO.setSrid(createDTO.getSrid());
                featureClassCreateDTO.setFields(fields);
                datasetId = featureClassService.createFeatureClass(featureClassCreateDTO);
                FeatureClassDTO featureClass = (FeatureClassDTO)geoDatabaseService.getDatasetDetail(geoDatabase, DatasetTypeEnum.FeatureClass, createDTO.getName());
                allFields = ListUtil.convertAll(featureClass.getFields(), f -> convertToDsDatumField(f, featureClass.getId()));
                break;
            case GeoMosaicDatumDataset:
                MosaicDatasetCreateDTO mosaicDatasetCreateDTO = new MosaicDatasetCreateDTO();
                mosaicDatasetCreateDTO.setDsKey(geoDatabase.getKey());
                mosaicDatasetCreateDTO.setName(createDTO.getName());
                mosaicDatasetCreateDTO.setAliasName(createDTO.getAliasName());
                mosaicDatasetCreateDTO.setSrid(createDTO.getSrid());
                mosaicDatasetCreateDTO.setDataPhase(createDTO.getDataPhase());

                mosaicDatasetCreateDTO.setBandCount(-1);
                mosaicDatasetCreateDTO.setPixelDataType(0);
                mosaicDatasetCreateDTO.setInvalidValue(0.0);

                // This create request carries no fields. The user and system fields are added by a
                // follow-up update on the new id, before the field list is read back.
                datasetId = mosaicDatasetService.createMosaicDataset(mosaicDatasetCreateDTO);
                MosaicDatasetEditDTO mosaicDatasetEditDTO = new MosaicDatasetEditDTO();
                mosaicDatasetEditDTO.setId(datasetId);
                mosaicDatasetEditDTO.setAliasName(createDTO.getAliasName());
                mosaicDatasetEditDTO.setDataPhase(createDTO.getDataPhase());
                FieldsEditDTO fieldsEditDTO = new FieldsEditDTO();
                fieldsEditDTO.setAddFields(fields);
                mosaicDatasetEditDTO.setFields(fieldsEditDTO);
                mosaicDatasetService.updateMosaicDataset(mosaicDatasetEditDTO);

                MosaicDatasetDTO mosaicDataset = (MosaicDatasetDTO)geoDatabaseService.getDatasetDetail(geoDatabase, DatasetTypeEnum.MosaicDataset, createDTO.getName());
                allFields = ListUtil.convertAll(mosaicDataset.getFields(), f -> convertToDsDatumField(f, mosaicDataset.getId()));
                break;
            default:
                throw new RuntimeException("不支持的文件数据集类型！");
        }
        //文件数据集字段信息
        List<DsDatumField> dsDatumFieldList = new ArrayList<>(allFields);
        // Request flags are gathered as upper-case names so they match the read-back fields
        // without regard to case.
        List<String> identifyFieldList = ListUtil.convertAll(ListUtil.findAll(createDTO.getFields(), DatumFieldDTO::getIdentify), f -> f.getName().toUpperCase(Locale.ROOT));
        List<DatumFieldDTO> nameFields = ListUtil.findAll(createDTO.getFields(), DatumFieldDTO::getDatumName);
        List<String> nameFieldList = ListUtil.convertAll(nameFields, f -> f.getName().toUpperCase(Locale.ROOT));
        // Flags are matched by name without regard to case. Every identify field found above is
        // marked.
        dsDatumFieldList.forEach(field -> {
            if(identifyFieldList.contains(field.getName().toUpperCase(Locale.ROOT))) {
                field.setIdentify(ConstantsValue.TRUE_VALUE.shortValue());
            }
            if(nameFieldList.contains(field.getName().toUpperCase(Locale.ROOT))) {
                field.setDatumName(ConstantsValue.TRUE_VALUE.shortValue());
            }
            // Every field not named by the user is flagged as system. This covers the eight fixed
            // fields and any field the spatial dataset added by itself.
            if(!userFieldNames.contains(field.getName().toUpperCase(Locale.ROOT))) {
                field.setSystem(ConstantsValue.TRUE_VALUE.shortValue());
            }
        });
        // Flag rows go in before the DsDatum row; the transaction undoes both if a later step
        // throws.
        datumFieldsDao.batchInsert(dsDatumFieldList);
        DsDatum dsDatum = new DsDatum();
        dsDatum.setGeoDatasetId(datasetId);
        dsDatum.setDataStoreKey(createDTO.getDsKey());
        dsDatum.setSpatialDsKey(geoDatabase.getKey());
        dsDatum.setName(createDTO.getName());
        dsDatum.setAliasName(createDTO.getAliasName());
        dsDatum.setDatumDatasetType(createDTO.getDatumDatasetType());
        List<String> fileModelIds = ListUtil.convertAll(createDTO.getFileModelIds(), Object::toString);
        // Ids are joined with a trailing comma. For example, [3, 7] is stored as "3,7,", and an
        // empty list as ",". getDatumDatasetByFileModel searches for this "id," form.
        dsDatum.setDataModelIds(String.join(",", fileModelIds) + ",");
        // A table gives no srid or feature type; they are then stored as null.
        dsDatum.setSrid(createDTO.getSrid() == null ? null : createDTO.getSrid().longValue());
        dsDatum.setFeatureType(createDTO.getFeatureType() == null ? null : createDTO.getFeatureType().longValue());

        datumDao.insert(dsDatum);
        sysLogService.addLog(111,
                String.format("创建%s：%s > %s", datumType.getDesc(), datumDatabaseDTO.getName(), dsDatum.getName()));
        // Returns the datum dataset id, in the same form convertSimpleDatasetDTO builds, not the
        // spatial dataset id.
        return DatasetUtil.getDatasetId(datumDatabaseDTO.getKey(), DatasetTypeEnum.DatumDataset, dsDatum.getName());
    }

    @Override
    public void updateDatumDataset(DatumDatasetEditDTO editDTO) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(editDTO.getId());
        DsDatum dsDatum = datumDao.selectByDsKeyAndName(datasetNameInfo.getDsKey(), datasetNameInfo.getName());
        Assert.notNull(dsDatum, "文件数据集不存在！");
        DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(dsDatum.getDatumDatasetType());
        //修改要素类
        FieldsEditDTO fieldsEditDTO = null;
        // Field changes are applied only when the request includes them. The flag rows are updated
        // first, and that step throws unless exactly one name field and at least one identify
        // field remain, so an invalid edit stops before the spatial dataset is changed.
        if (editDTO.getFields() != null) {
            fieldsEditDTO = new FieldsEditDTO();
            // Each added or updated DatumFieldDTO is passed on unchanged, as a FieldDTO, to the
            // spatial edit request.
            fieldsEditDTO.setAddFields(ListUtil.convertAll(editDTO.getFields().getAddFields(), item -> {
                return item;
            }));
            fieldsEditDTO.setUpdateFields(ListUtil.convertAll(editDTO.getFields().getUpdateFields(), item -> {
                return item;
            }));
            fieldsEditDTO.setDeleteFields(editDTO.getFields().getDeleteFields());

            updateDatumFields(dsDatum.getGeoDatasetId(), editDTO.getFields());
        }
        // When the request has no field changes, fieldsEditDTO stays null and only alias and data
        // phase are sent.
        switch(datumType) {
            case DatumDataset:
                TableEditDTO tableEditDTO = new TableEditDTO();
                tableEditDTO.setId(dsDatum.getGeoDatasetId());
                tableEditDTO.setAliasName(editDTO.getAliasName());
                tableEditDTO.setFields(fieldsEditDTO);
                tableDatasetService.updateTable(tableEditDTO);
                break;
            case GeoDatumDataset:
                FeatureClassEditDTO featureClassEditDTO  = new FeatureClassEditDTO();
                featureClassEditDTO.setId(dsDatum.getGeoDatasetId());
                featureClassEditDTO.setAliasName(editDTO.getAliasName());
                featureClassEditDTO.setDataPhase(editDTO.getDataPhase());
                featureClassEditDTO.setFields(fieldsEditDTO);
                featureClassService.updateFeatureClass(featureClassEditDTO);
                break;
            case GeoMosaicDatumDataset:
                MosaicDatasetEditDTO mosaicDatasetEditDTO  = new MosaicDatasetEditDTO();
                mosaicDatasetEditDTO.setId(dsDatum.getGeoDatasetId());
                mosaicDatasetEditDTO.setAliasName(editDTO.getAliasName());
                mosaicDatasetEditDTO.setDataPhase(editDTO.getDataPhase());
                mosaicDatasetEditDTO.setFields(fieldsEditDTO);
                mosaicDatasetService.updateMosaicDataset(mosaicDatasetEditDTO);
                break;
            default:
                throw new RuntimeException("不支持的文件数据集类型！");
        }
        // The alias is taken from the request exactly as given.
        dsDatum.setAliasName(editDTO.getAliasName());
        // Model ids are replaced only when a non-empty list is sent. A null or empty list keeps
        // the stored ids.
        if (editDTO.getFileModelIds() != null && editDTO.getFileModelIds().size() > 0) {
            List<String> fileModelIds = ListUtil.convertAll(editDTO.getFileModelIds(), Object::toString);
            dsDatum.setDataModelIds(String.join(",", fileModelIds) + ",");
        }
        datumDao.updateByPrimaryKey(dsDatum);
        String datasourceName = dataSourceManager.getDataSourceName(datasetNameInfo.getDsKey());
        sysLogService.addLog(111,
                String.format("修改%s：%s > %s", datumType.getDesc(), datasourceName, dsDatum.getName()));
    }

    @Override
    public void deleteDatumDataset(String id) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DsDatum dsDatum = datumDao.selectByDsKeyAndName(datasetNameInfo.getDsKey(), datasetNameInfo.getName());
        Assert.notNull(dsDatum, "文件数据集不存在！");
        geoDatabaseService.deleteDataset(dsDatum.getGeoDatasetId());
        datumDao.deleteByPrimaryKey(dsDatum.getGeoDatasetId());
        datumFieldsDao.deleteByDatasetId(dsDatum.getGeoDatasetId());
        fileDataService.deleteFileDataByDataset(id);

        // Type and name come from the row loaded before deletion, so they are still available for
        // the log entry.
        DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(dsDatum.getDatumDatasetType());
        String datasourceName = dataSourceManager.getDataSourceName(datasetNameInfo.getDsKey());
        sysLogService.addLog(111,
                String.format("修改%s：%s > %s", datumType.getDesc(), datasourceName, dsDatum.getName()));
    }

    @Override
    public List<SimpleDatasetDTO> getDatumDatasetByFileModel(Long modelId) {
        // Appends the comma so the search string matches how createDatumDataset and
        // updateDatumDataset store ids, for example 7 becomes "7,".
        String fileModelId = modelId + ",";
        List<DsDatum> dsDatumList = datumDao.selectByFileModelId(fileModelId);
        List<SimpleDatasetDTO> result = new ArrayList<>();
        for(DsDatum dsDatum : dsDatumList) {
            SimpleDatasetDTO simpleDatasetDTO = convertSimpleDatasetDTO(dsDatum);
            result.add(simpleDatasetDTO);
        }
        return result;
    }

    @Override
    public DataQueryResult queryGeoDataset(String datasetId, QueryFilterDTO queryFilterDTO) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DsDatum dsDatum = datumDao.selectByDsKeyAndName(datasetNameInfo.getDsKey(), datasetNameInfo.getName());
        Assert.notNull(dsDatum, "文件数据集不存在！");
        return geoDatabaseService.queryGeoDataset(dsDatum.getGeoDatasetId(), queryFilterDTO);
    }

    @Override
    public String getGeoDatasetId(String datasetId) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DsDatum dsDatum = datumDao.selectByDsKeyAndName(datasetNameInfo.getDsKey(), datasetNameInfo.getName());
        if(dsDatum == null) {
            return null;
        }
        return dsDatum.getGeoDatasetId();
    }

    @Override
    public DatasetRenderDTO getDatumDatasetRender(String datasetId) {
        String geoDatasetId = getGeoDatasetId(datasetId);
        DatasetMetaDTO datasetMetaDTO = dataSourceManager.getDatasetMeta(geoDatasetId);
        return datasetMetaDTO == null ? null : datasetMetaDTO.getRender();
    }

    /**
     * Builds the eight fixed system fields, each with identify and datum-name set false. A new
     * list is made on each call because checkDatumField appends these objects into the caller's
     * list.
     */
    private List<DatumFieldDTO> getSystemFields() {
        List<DatumFieldDTO> systemFieldList = new ArrayList<>();
        Field serverIdFld = new Field("F_SERVERID", "存储节点ID", FieldType.String, 200);
        systemFieldList.add(convertToDatumField(serverIdFld));
        Field dataIdFld = new Field("F_DATAID", "数据ID", FieldType.Long);
        systemFieldList.add(convertToDatumField(dataIdFld));
        Field dataNameFld = new Field("F_DATANAME", "数据名称", FieldType.String, 255);
        systemFieldList.add(convertToDatumField(dataNameFld));
        Field dataSize = new Field("F_DATASIZE", "数据大小", FieldType.Long);
        systemFieldList.add(convertToDatumField(dataSize));
        Field dataUnit = new Field("F_DATAUNIT", "数据大小单位", FieldType.String, 200);
        systemFieldList.add(convertToDatumField(dataUnit));
        Field srcDataPath = new Field("F_SRCDATAPATH", "源文件目录", FieldType.String, 500);
        systemFieldList.add(convertToDatumField(srcDataPath));
        Field location = new Field("F_LOCATION", "目标文件目录", FieldType.String, 500);
        systemFieldList.add(convertToDatumField(location));
        Field isPublish = new Field("F_ISPUBLISH", "是否发布", FieldType.Int);
        systemFieldList.add(convertToDatumField(isPublish));
        return systemFieldList;
    }

    /**
     * Requires at least one identify field and exactly one datum-name field. It then drops any
     * user field named like a system field (ignoring case) and appends the system fields. For
     * example, user fields [CODE(identify), TITLE(name)] become CODE, TITLE and the eight system
     * fields, ten in all. The passed list itself is changed.
     */
    private List<FieldDTO> checkDatumField(List<DatumFieldDTO> datumFieldList) {
        DatumFieldDTO identifyField = ListUtil.find(datumFieldList, DatumFieldDTO::getIdentify);
        Assert.notNull(identifyField, "请设置标识字段！");

        List<DatumFieldDTO> nameFields = ListUtil.findAll(datumFieldList, DatumFieldDTO::getDatumName);
        if(nameFields.size() == 0) {
            throw new RuntimeException("请设置名称字段！");
        }
        if(nameFields.size() > 1) {
            throw new RuntimeException("仅一个字段可设置为名称字段！");
        }
        List<DatumFieldDTO> systemFields = getSystemFields();
        //不允许与系统字段同名
        systemFields.forEach(field -> {
            // Only the first user field matching each system name is removed.
            DatumFieldDTO item = ListUtil.find(datumFieldList, f -> f.getName().equalsIgnoreCase(field.getName()));
            if(item != null) {
                datumFieldList.remove(item);
            }
        });
        datumFieldList.addAll(systemFields);
        // Returns the same elements typed as FieldDTO, as the spatial create requests expect.
        return ListUtil.convertAll(datumFieldList, f -> f);
    }

    /**
     * Converts through FieldUtil, then copies into a DatumFieldDTO. Both flags are set false
     * explicitly, so system fields never count as identify or name fields.
     */
    private DatumFieldDTO convertToDatumField(Field field) {
        FieldDTO fieldDTO = FieldUtil.convertField(field);
        DatumFieldDTO datumField = new DatumFieldDTO();
        BeanUtils.copyProperties(fieldDTO, datumField);
        datumField.setDatumName(false);
        datumField.setIdentify(false);
        return datumField;
    }

    /**
     * Chosen when the argument's static type is DatumFieldDTO, as for fields added in
     * updateDatumFields. It keeps the request's identify and datum-name flags, trims the name and
     * marks the field as not system.
     */
    private DsDatumField convertToDsDatumField(DatumFieldDTO datumFieldDTO, String datasetId) {
        DsDatumField dsDatumField = new DsDatumField();
        dsDatumField.setName(datumFieldDTO.getName().trim());
        dsDatumField.setAliasName(datumFieldDTO.getAliasName());
        dsDatumField.setDatasetId(datasetId);
        dsDatumField.setIdentify(datumFieldDTO.getIdentify() ? ConstantsValue.TRUE_VALUE.shortValue() : ConstantsValue.FALSE_VALUE.shortValue());
        dsDatumField.setDatumName(datumFieldDTO.getDatumName() ? ConstantsValue.TRUE_VALUE.shortValue() : ConstantsValue.FALSE_VALUE.shortValue());
        dsDatumField.setSystem(ConstantsValue.FALSE_VALUE.shortValue());
        return dsDatumField;
    }

    /**
     * Chosen for FieldDTO values read back from a spatial dataset: every flag starts false, and
     * createDatumDataset sets the flags afterwards by name.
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
     * Sets all three flags false. Unlike convertToDsDatumField, it stores the name exactly as
     * given, without trimming.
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
     * 编辑文件字段信息
     */
    private void updateDatumFields(String datasetId, DatumFieldsEditDTO fields) {
        List<DsDatumField> dsDatumFieldList = datumFieldsDao.selectByDatasetId(datasetId);
        //新增
        if(fields.getAddFields() != null) {
            List<DsDatumField> addFields = new ArrayList<>();
            for(DatumFieldDTO addField : fields.getAddFields()) {
                DsDatumField dsDatumField = convertToDsDatumField(addField, datasetId);
                addFields.add(dsDatumField);
            }
            if(addFields.size() > 0) {
                datumFieldsDao.batchInsert(addFields);
                // Added rows join the working list so the lookups and checks below include them.
                dsDatumFieldList.addAll(addFields);
            }
        }
        //修改
        if(fields.getUpdateFields() != null) {
            for(DatumFieldDTO updateField : fields.getUpdateFields()) {
                // Matched by name without regard to case. The system flag is left as stored.
                DsDatumField dsDatumField = ListUtil.find(dsDatumFieldList, f -> f.getName().equalsIgnoreCase(updateField.getName()));
                dsDatumField.setAliasName(updateField.getAliasName());
                dsDatumField.setDatumName(updateField.getDatumName() ? ConstantsValue.TRUE_VALUE.shortValue() : ConstantsValue.FALSE_VALUE.shortValue());
                dsDatumField.setIdentify(updateField.getIdentify() ? ConstantsValue.TRUE_VALUE.shortValue() : ConstantsValue.FALSE_VALUE.shortValue());
                datumFieldsDao.updateByPrimaryKey(dsDatumField);
            }
        }
        //删除
        if(fields.getDeleteFields() != null) {
            for(String deleteField : fields.getDeleteFields()) {
                DsDatumField dsDatumField = ListUtil.find(dsDatumFieldList, f -> f.getName().equalsIgnoreCase(deleteField));
                datumFieldsDao.deleteByPrimaryKey(dsDatumField.getId());
                // Removed from the working list as well, so the final check ignores the deleted
                // field.
                dsDatumFieldList.remove(dsDatumField);
            }
        }
        //检查名称字段、标识字段
        List<DsDatumField> nameFields = ListUtil.findAll(dsDatumFieldList, f -> f.getDatumName() != null && f.getDatumName().equals(ConstantsValue.TRUE_VALUE.shortValue()));
        if(nameFields.size() == 0) {
            throw new RuntimeException("请设置名称字段！");
        }
        if(nameFields.size() > 1) {
            throw new RuntimeException("仅一个字段可设置为名称字段！");
        }
        DsDatumField identifyField = ListUtil.find(dsDatumFieldList, f -> f.getIdentify() != null && f.getIdentify().equals(ConstantsValue.TRUE_VALUE.shortValue()));
        if(identifyField == null) {
            throw new RuntimeException("请设置标识字段！");
        }
    }

    /**
     * A feature type stored as null (a table) stays null. hasRender is true when a render string
     * is present and not empty.
     */
    private SimpleDatasetDTO convertSimpleDatasetDTO(DsDatum dsDatum) {
        SimpleDatasetDTO simpleDatasetDTO = new SimpleDatasetDTO();
        // The id is built from the data store key and name, the same form that getDatasetDetail,
        // updateDatumDataset and deleteDatumDataset parse back.
        String datumDatasetId = DatasetUtil.getDatasetId(dsDatum.getDataStoreKey(), DatasetTypeEnum.DatumDataset, dsDatum.getName());
        simpleDatasetDTO.setId(datumDatasetId);
        simpleDatasetDTO.setName(dsDatum.getName());

        simpleDatasetDTO.setAliasName(dsDatum.getAliasName());
        simpleDatasetDTO.setType(DatasetTypeEnum.DatumDataset.getValue());
        simpleDatasetDTO.setDatumType(dsDatum.getDatumDatasetType());
        simpleDatasetDTO.setFeatureType(dsDatum.getFeatureType() == null ? null : dsDatum.getFeatureType().intValue());
        simpleDatasetDTO.setHasRender(StringUtil.isNotEmpty(dsDatum.getDatasetRender()));
        return simpleDatasetDTO;
    }
}
