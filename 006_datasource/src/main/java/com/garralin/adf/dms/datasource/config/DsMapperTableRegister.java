/*
 * Registers each DAO mapper of the data-source module with the shared MybatisInterceptorConfig,
 * pairing each mapper's fully qualified interface name with the table or tables its statements
 * use. Spring creates this component and calls register during injection, so the whole mapping is
 * in place once the bean is initialised.
 */
package com.garralin.adf.dms.datasource.config;

import com.garralin.adf.dms.config.component.MybatisInterceptorConfig;
import com.garralin.adf.dms.datasource.dao.DmDistrictDao;
import com.garralin.adf.dms.datasource.dao.DmDistrictItemDao;
import com.garralin.adf.dms.datasource.dao.DmDistrictLevelDao;
import com.garralin.adf.dms.datasource.dao.DmThumbDao;
import com.garralin.adf.dms.datasource.dao.DsBackupDao;
import com.garralin.adf.dms.datasource.dao.DsDataStoreDao;
import com.garralin.adf.dms.datasource.dao.DsDatasetMetaDao;
import com.garralin.adf.dms.datasource.dao.DsDatasetRelationDao;
import com.garralin.adf.dms.datasource.dao.DsDatumDao;
import com.garralin.adf.dms.datasource.dao.DsDatumFieldsDao;
import com.garralin.adf.dms.datasource.dao.DsGraphLabelDao;
import com.garralin.adf.dms.datasource.dao.DsRightDao;
import com.garralin.adf.dms.datasource.dao.DsServiceDao;
import com.garralin.adf.dms.datasource.dao.DsStatisticDao;
import com.garralin.adf.dms.datasource.dao.DsTileDao;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DsMapperTableRegister {

    @Resource
    private MybatisInterceptorConfig mybatisInterceptorConfig;


    @Autowired
    public void register(){
        mybatisInterceptorConfig.addMapper(DmDistrictDao.class.getName(), "tbdm_district");
        mybatisInterceptorConfig.addMapper(DmDistrictItemDao.class.getName(), "tbdm_districtitem");
        // Two table names are passed here, tbdm_districtlevel and tbds_datasetmeta, so this mapper
        // is tied to both. DsDatumDao below does the same, with tbds_datasetmeta as its second
        // table.
        mybatisInterceptorConfig.addMapper(DmDistrictLevelDao.class.getName(), "tbdm_districtlevel", "tbds_datasetmeta");
        mybatisInterceptorConfig.addMapper(DmThumbDao.class.getName(), "tbdm_thumb");
        mybatisInterceptorConfig.addMapper(DsBackupDao.class.getName(), "tbds_backup");
        mybatisInterceptorConfig.addMapper(DsDatasetMetaDao.class.getName(), "tbds_datasetmeta");
        mybatisInterceptorConfig.addMapper(DsDatasetRelationDao.class.getName(), "tbds_datasetrelation");
        mybatisInterceptorConfig.addMapper(DsDataStoreDao.class.getName(), "tbds_datastore");
        mybatisInterceptorConfig.addMapper(DsDatumDao.class.getName(), "tbds_datum", "tbds_datasetmeta");
        mybatisInterceptorConfig.addMapper(DsDatumFieldsDao.class.getName(), "tbds_datumfields");
        mybatisInterceptorConfig.addMapper(DsGraphLabelDao.class.getName(), "tbds_graphlabel");
        mybatisInterceptorConfig.addMapper(DsRightDao.class.getName(), "tbds_right");
        mybatisInterceptorConfig.addMapper(DsServiceDao.class.getName(), "tbds_service");
        mybatisInterceptorConfig.addMapper(DsStatisticDao.class.getName(), "tbds_statistic");
        mybatisInterceptorConfig.addMapper(DsTileDao.class.getName(), "tbds_tile");
    }
}
