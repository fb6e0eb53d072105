/*
 * Serves model-database data sources and their model datasets by delegating to the datum-database
 * service and the data source manager. Listing reads stored dataset rows through the DAO, filters
 * them by model type and keyword, converts them to simple DTOs, lets the manager fill extra
 * metadata, then counts the rows per model type and wraps them in a page list. Create, edit and
 * delete go to the datum-database service, and the data phase is saved through the manager
 * afterwards when one is given. Detail lookups fetch a datum dataset, copy it into a model dataset
 * DTO, and read the stored row again for its model type. Every public method runs in a transaction
 * that rolls back on any exception.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatumDatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.ModelDatasetTypeEnum;
import com.garralin.adf.dms.datasource.dao.DsDatumDao;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datum.create.DatumDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.model.ModelDatasetDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.model.create.ModelDatasetEditDTO;
import com.garralin.adf.dms.datasource.entity.DsDatum;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.ModelDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = Exception.class)
public class ModelDatabaseServiceImpl implements ModelDatabaseService {
    private static final Logger log = LoggerFactory.getLogger(ModelDatabaseServiceImpl.class);
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private DatumDatabaseService datumDatabaseService;
    @Resource
    private DsDatumDao datumDao;

    @Override
    public boolean testConnect(DataSourceDTO dataSourceDTO) {
        return datumDatabaseService.testConnect(dataSourceDTO);
    }

    @Override
    public List<DatumDatabaseDTO> listModelDatabase(String keyword) {
        // Passes a null category to the two-argument overload, so both overloads share one query
        // path.
        return listModelDatabase(keyword, null);
    }

    @Override
    public List<DatumDatabaseDTO> listModelDatabase(String keyword, String category) {
        // Limits the query to data sources whose store type is ModelDatabase and whose source type
        // is DatumDatabase.
        List<DataStoreTypeEnum> dataStoreTypes = new ArrayList<>();
        dataStoreTypes.add(DataStoreTypeEnum.ModelDatabase);
        List<DataSourceTypeEnum> dataSourceTypes = new ArrayList<>();
        dataSourceTypes.add(DataSourceTypeEnum.DatumDatabase);
        List<DataSourceDTO> list = dataSourceManager.listDataSource(dataStoreTypes, dataSourceTypes, keyword, category);
        // Each returned data source is cast to DatumDatabaseDTO, so an element of another DTO
        // class would raise a ClassCastException here.
        return ListUtil.convertAll(list, f -> (DatumDatabaseDTO) f);
    }

    @Override
    public DatumDatabaseDTO getModelDatabaseDetailWithOutPassWord(String key) {
        // The manager's result is cast the same way, so the key must name a datum database.
        return (DatumDatabaseDTO) dataSourceManager.getDataSourceWithoutPassword(key);
    }

    @Override
    public DatasetPageList<SimpleDatasetDTO> listModelDataset(String dsKey, List<ModelDatasetTypeEnum> modelTypes,
                                                              String keyword, Integer pageIndex, Integer rows) {
        List<DsDatum> dsDatumList = datumDao.selectByDsKey(dsKey);
        // A null or empty type list keeps every row; otherwise each row's stored model type value
        // is mapped to the enum and kept only if that constant is in the list.
        if (modelTypes != null && modelTypes.size() > 0) {
            dsDatumList = ListUtil.findAll(dsDatumList, dsDatum -> modelTypes.contains(ModelDatasetTypeEnum.getByValue(dsDatum.getModelType())));
        }
        if (StringUtil.isNotEmpty(keyword)) {
            // Case-insensitive substring match on either the name or the alias, lowercased with
            // Locale.ROOT so the result does not depend on the server's default locale.
            dsDatumList = ListUtil.findAll(dsDatumList, dsDatum -> dsDatum.getName().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)) || dsDatum.getAliasName().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)));
        }
        // Seeds a zero for every model type constant, so types with no matching datasets still
        // appear in the counts.
        Map<Integer, Integer> typeCount = new HashMap<>(0);
        for (ModelDatasetTypeEnum modelDatasetType : ModelDatasetTypeEnum.values()) {
            typeCount.put(modelDatasetType.getValue(), 0);
        }
        // Conversion happens after both filters, so the counts below reflect only the filtered
        // rows.
        List<SimpleDatasetDTO> result = ListUtil.convertAll(dsDatumList, this::convertSimpleDatasetDTO);
        //填充附加信息
        dataSourceManager.fillSimpleDatasetMeta(dsKey, result);
        for (SimpleDatasetDTO simpleDatasetDTO : result) {
            // Adds one to the count for each DTO's model type; a type missing from the seeded map
            // starts at 1. Example: two results of type 2 turn the seeded 2→0 into 2→2. Counts
            // cover the whole filtered list, which is then handed with pageIndex and rows to
            // DatasetPageList.
            typeCount.put(simpleDatasetDTO.getModelType() == null ? 0 : simpleDatasetDTO.getModelType(), typeCount.get(simpleDatasetDTO.getModelType()) == null ? 1 : (typeCount.get(simpleDatasetDTO.getModelType()) + 1));
        }
        DatasetPageList<SimpleDatasetDTO> datasetPageList = new DatasetPageList<>(result, pageIndex, rows);
        datasetPageList.setTypeCounts(typeCount);
        return datasetPageList;
    }

    @Override
    public List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO) {
        // Unlike listModelDataset, this applies no filters and computes no type counts.
        List<DsDatum> dsDatumList = datumDao.selectByDsKey(dataSourceDTO.getKey());
        List<SimpleDatasetDTO> result = new ArrayList<>();
        for (DsDatum dsDatum : dsDatumList) {
            SimpleDatasetDTO simpleDatasetDTO = convertSimpleDatasetDTO(dsDatum);
            result.add(simpleDatasetDTO);
        }
        dataSourceManager.fillSimpleDatasetMeta(dataSourceDTO.getKey(), result);
        return result;
    }

    @Override
    public ModelDatasetDTO getDatasetDetail(String id) {
        DatumDatasetDTO datumDataset = datumDatabaseService.getDatasetDetail(id);
        return convertModelDatasetDTO(datumDataset);
    }

    @Override
    public ModelDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String name) {
        DatumDatasetDTO datumDataset = datumDatabaseService.getDatasetDetail(dataSourceDTO, name);
        return convertModelDatasetDTO(datumDataset);
    }

    @Override
    public String createModelDataset(ModelDatasetCreateDTO createDTO) {
        DatumDatasetCreateDTO datumDatasetCreateDTO = new DatumDatasetCreateDTO();
        BeanUtils.copyProperties(createDTO, datumDatasetCreateDTO);
        // Copies the model dataset type explicitly on top of the bean copy.
        datumDatasetCreateDTO.setModelDatasetType(createDTO.getModelDatasetType());
        // Only the generic model type maps to a plain datum dataset; every other model type is
        // created as a geo datum dataset.
        if (createDTO.getModelDatasetType() == ModelDatasetTypeEnum.GenericModelDataset.getValue()) {
            datumDatasetCreateDTO.setDatumDatasetType(DatumDatasetTypeEnum.DatumDataset.getValue());
        } else {
            datumDatasetCreateDTO.setDatumDatasetType(DatumDatasetTypeEnum.GeoDatumDataset.getValue());
        }
        String datumDatasetId = datumDatabaseService.createDatumDataset(datumDatasetCreateDTO);
        // The phase is saved after creation because it is keyed by the new dataset id; an empty
        // phase is skipped.
        if (StringUtil.isNotEmpty(createDTO.getDataPhase())) {
            dataSourceManager.saveDatasetDataPhase(datumDatasetId, createDTO.getDataPhase());
        }
        return datumDatasetId;
    }

    @Override
    public void updateModelDataset(ModelDatasetEditDTO editDTO) {
        datumDatabaseService.updateDatumDataset(editDTO);
        // As in create, an empty phase is not saved on edit.
        if (StringUtil.isNotEmpty(editDTO.getDataPhase())) {
            dataSourceManager.saveDatasetDataPhase(editDTO.getId(), editDTO.getDataPhase());
        }
    }

    @Override
    public void deleteModelDataset(String id) {
        datumDatabaseService.deleteDatumDataset(id);
    }

    private SimpleDatasetDTO convertSimpleDatasetDTO(DsDatum dsDatum) {
        SimpleDatasetDTO simpleDatasetDTO = new SimpleDatasetDTO();
        simpleDatasetDTO.setId(dsDatum.getDatasetId());
        simpleDatasetDTO.setName(dsDatum.getName());
        simpleDatasetDTO.setAliasName(dsDatum.getAliasName());
        simpleDatasetDTO.setType(DatasetTypeEnum.ModelDataset.getValue());
        // Keeps the stored datum type unless the enum has no constant for it, in which case the
        // DTO falls back to the plain DatumDataset value.
        simpleDatasetDTO.setDatumType(dsDatum.getDatumDatasetType());
        DatumDatasetTypeEnum datumType = DatumDatasetTypeEnum.getByValue(dsDatum.getDatumDatasetType());
        if (datumType == null) {
            simpleDatasetDTO.setDatumType(DatumDatasetTypeEnum.DatumDataset.getValue());
        }
        // The feature type is narrowed with intValue, and a null stays null.
        simpleDatasetDTO.setFeatureType(dsDatum.getFeatureType() == null ? null : dsDatum.getFeatureType().intValue());
        // A null model type becomes 0.
        simpleDatasetDTO.setModelType(dsDatum.getModelType() == null ? 0 : dsDatum.getModelType());
        return simpleDatasetDTO;
    }

    private ModelDatasetDTO convertModelDatasetDTO(DatumDatasetDTO datumDataset) {
        ModelDatasetDTO modelDataset = new ModelDatasetDTO();
        // The dataset id is parsed into a data source key and a name, which are used later to
        // reread the stored row.
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datumDataset.getId());
        BeanUtils.copyProperties(datumDataset, modelDataset);
        // The render object is also exposed as the range render.
        modelDataset.setRangeRender(datumDataset.getRender());
        modelDataset.setId(datumDataset.getId());
        modelDataset.setType(DatasetTypeEnum.ModelDataset.getValue());
        modelDataset.setTypeDesc(DatasetTypeEnum.ModelDataset.getDesc());
        dataSourceManager.setDatasetMeta(modelDataset);
        // After the manager fills the metadata, the render's x/y bounds are cleared when a render
        // is present.
        if (modelDataset.getRender() != null) {
            modelDataset.getRender().setXmax(null);
            modelDataset.getRender().setXmin(null);
            modelDataset.getRender().setYmin(null);
            modelDataset.getRender().setYmax(null);
        }
        DsDatum dsDatum = datumDao.selectByDsKeyAndName(nameInfo.getDsKey(), nameInfo.getName());
        // The model type comes from the stored DAO row, not from the datum dataset.
        modelDataset.setModelType(dsDatum.getModelType());
        modelDataset.setExtent(null);
        return modelDataset;
    }
}
