/*
 * Registers in MybatisInterceptorConfig which database table each DAO interface works on, keyed by
 * the DAO's fully qualified class name. Spring invokes the @Autowired no-argument method once
 * while injecting this bean. The method relies on the @Resource field already being set at that
 * point. Each addMapper call pairs one DAO with one table. The calls are grouped by table prefix:
 * tbcm, tbdm and tbsys.
 */
package com.garralin.adf.dms.config.component;

import com.garralin.adf.dms.config.dao.CmAttachmentDao;
import com.garralin.adf.dms.config.dao.CmBaseLayerMapDao;
import com.garralin.adf.dms.config.dao.CmBaseMapDao;
import com.garralin.adf.dms.config.dao.CmColorItemDao;
import com.garralin.adf.dms.config.dao.CmColorSchemeDao;
import com.garralin.adf.dms.config.dao.CmDrawSchemeDao;
import com.garralin.adf.dms.config.dao.CmFrontSchemeDao;
import com.garralin.adf.dms.config.dao.CmMaterialDao;
import com.garralin.adf.dms.config.dao.CmMetaDataDao;
import com.garralin.adf.dms.config.dao.CmMetaDataValueDao;
import com.garralin.adf.dms.config.dao.CmMetaKeywordDao;
import com.garralin.adf.dms.config.dao.CmMetaTemplateDao;
import com.garralin.adf.dms.config.dao.CmMetaTemplateFieldDao;
import com.garralin.adf.dms.config.dao.DmDictValueDao;
import com.garralin.adf.dms.config.dao.DmDictionaryDao;
import com.garralin.adf.dms.config.dao.DmFileDataDao;
import com.garralin.adf.dms.config.dao.DmFileModelDao;
import com.garralin.adf.dms.config.dao.DmFilePropertyDao;
import com.garralin.adf.dms.config.dao.DmGeoTemplateDao;
import com.garralin.adf.dms.config.dao.SysLogDao;
import com.garralin.adf.dms.config.dao.SysParamDao;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * mybatis-mapper注册器
 */
@Component
public class MybatisMapperTableRegister {

    /**
     * Receives every DAO-to-table pair added by register().
     */
    @Resource
    private MybatisInterceptorConfig mybatisInterceptorConfig;

    @Autowired
    public void register() {
        //cm
        mybatisInterceptorConfig.addMapper(CmAttachmentDao.class.getName(), "tbcm_attachment");
        // getName() yields the binary name, for example
        // com.garralin.adf.dms.config.dao.CmBaseLayerMapDao. Moving or renaming a DAO therefore
        // changes its key with it, but the table string beside it must be edited by hand.
        mybatisInterceptorConfig.addMapper(CmBaseLayerMapDao.class.getName(), "tbcm_baselayermap");
        mybatisInterceptorConfig.addMapper(CmBaseMapDao.class.getName(), "tbcm_basemap");
        mybatisInterceptorConfig.addMapper(CmColorItemDao.class.getName(), "tbcm_color_item");
        mybatisInterceptorConfig.addMapper(CmColorSchemeDao.class.getName(), "tbcm_color_scheme");
        mybatisInterceptorConfig.addMapper(CmDrawSchemeDao.class.getName(), "tbcm_draw_scheme");
        mybatisInterceptorConfig.addMapper(CmFrontSchemeDao.class.getName(), "tbcm_frontscheme");
        mybatisInterceptorConfig.addMapper(CmMaterialDao.class.getName(), "tbcm_material");
        mybatisInterceptorConfig.addMapper(CmMetaDataDao.class.getName(), "tbcm_metadata");
        mybatisInterceptorConfig.addMapper(CmMetaDataValueDao.class.getName(), "tbcm_metadatavalue");
        mybatisInterceptorConfig.addMapper(CmMetaKeywordDao.class.getName(), "tbcm_metakeyword");
        mybatisInterceptorConfig.addMapper(CmMetaTemplateDao.class.getName(), "tbcm_metatemplate");
        mybatisInterceptorConfig.addMapper(CmMetaTemplateFieldDao.class.getName(), "tbcm_metatemplatefield");

        //dm
        mybatisInterceptorConfig.addMapper(DmDictionaryDao.class.getName(), "tbdm_domain");
        // Table names need not mirror DAO names: the dictionary DAOs map to the tbdm_domain and
        // tbdm_domainvalue tables.
        mybatisInterceptorConfig.addMapper(DmDictValueDao.class.getName(), "tbdm_domainvalue");
        mybatisInterceptorConfig.addMapper(DmFileDataDao.class.getName(), "tbdm_filedata");
        mybatisInterceptorConfig.addMapper(DmFileModelDao.class.getName(), "tbdm_filemodel");
        mybatisInterceptorConfig.addMapper(DmFilePropertyDao.class.getName(), "tbdm_fileproperty");
        mybatisInterceptorConfig.addMapper(DmGeoTemplateDao.class.getName(), "tbdm_geotemplate");

        //sys
        mybatisInterceptorConfig.addMapper(SysLogDao.class.getName(), "tbsys_log");
        // A DAO not listed in this method gets no table entry from this class, so a new DAO needs
        // its own line here.
        mybatisInterceptorConfig.addMapper(SysParamDao.class.getName(), "tbsys_sysparam");
    }
}
