/*
 * Stores and reads relations between datasets through the DAO, and resolves the dataset at the
 * other end of each relation into its details through the data source service. Most methods pass
 * straight to the DAO and turn affected-row counts into booleans.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.datasource.dao.DsDatasetRelationDao;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.entity.DsDatasetRelation;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DatasetRelationService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods run in a transaction that rolls back on any exception, checked ones included, not
 * only on runtime exceptions.
 */
@Transactional(rollbackFor = Exception.class)
@Service
public class DatasetRelationServiceImpl implements DatasetRelationService{

    private static final Logger log = LoggerFactory.getLogger(DatasetRelationServiceImpl.class);

    @Resource
    private DsDatasetRelationDao dsDatasetRelationDao;

    @Resource
    private DataSourceService dataSourceService;

    @Override
    public List<DsDatasetRelation> getAll() {
        return dsDatasetRelationDao.selectAll();
    }

    @Override
    public List<DsDatasetRelation> getDatasetRelations(String datasetId) {
        return dsDatasetRelationDao.selectByDatasetId(datasetId);
    }

    @Override
    public List<DsDatasetRelation> getDatasetRelations(String datasetId, String relation) {
        return dsDatasetRelationDao.selectByRelation(datasetId,relation);
    }

    @Override
    public boolean addRelation(DsDatasetRelation record) {
        // True when at least one row was written.
        return dsDatasetRelationDao.insert(record) > 0;
    }

    @Override
    public boolean batchAddRelation(List<DsDatasetRelation> list) {
        return dsDatasetRelationDao.batchInsert(list) > 0;
    }

    @Override
    public boolean deleteDatasetRelation(String datasetId) {
        // False when the dataset had no relation rows to delete, not only on failure.
        return dsDatasetRelationDao.deleteByDatasetId(datasetId) > 0;
    }

    @Override
    public Map<String, DatasetDTO> getRelateDatasetDetail(String datasetId) {
        Map<String, DatasetDTO> relationMap=new HashMap<>();
        List<DsDatasetRelation> relations=dsDatasetRelationDao.selectByDatasetId(datasetId);
        for(DsDatasetRelation relation:relations){
            String relationDatasetId;
            // The related dataset is whichever end is not the given one: for source A and target
            // B, asking with A yields B and asking with B yields A.
            if(relation.getSourceId().equals(datasetId)){
                relationDatasetId=relation.getTargetId();
            }
            else{
                relationDatasetId=relation.getSourceId();
            }
            DatasetDTO datasetDTO=dataSourceService.getDatasetDetailWithoutException(relationDatasetId);
            // Keyed by relation name, so when two relations share a name the later one overwrites
            // the earlier.
            relationMap.put(relation.getRelation(),datasetDTO);
        }
        return relationMap;
    }
}
