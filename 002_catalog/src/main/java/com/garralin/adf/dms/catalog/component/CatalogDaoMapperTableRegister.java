/*
 * Links each catalog DAO class name to the database table names it uses, through
 * MybatisInterceptorConfig.addMapper. The registration happens once, when Spring sets up this
 * bean. The node DAOs for app and resource catalogs each also list the dataset meta and service
 * tables, so those two tables are registered under both DAOs.
 */
package com.garralin.adf.dms.catalog.component;

import com.garralin.adf.dms.catalog.dao.AppCatalogDao;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeChartDao;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeDao;
import com.garralin.adf.dms.catalog.dao.AppCatalogNodeIndicatorDao;
import com.garralin.adf.dms.catalog.dao.AppCatalogRightDao;
import com.garralin.adf.dms.catalog.dao.CatalogFavoriteNodeDao;
import com.garralin.adf.dms.catalog.dao.CmCountStatConfigDao;
import com.garralin.adf.dms.catalog.dao.CmMapSceneDao;
import com.garralin.adf.dms.catalog.dao.MapViewSchemeDao;
import com.garralin.adf.dms.catalog.dao.ResCatalogNodeDao;
import com.garralin.adf.dms.catalog.dao.ResDataInventoryConfigDao;
import com.garralin.adf.dms.config.component.MybatisInterceptorConfig;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CatalogDaoMapperTableRegister {
    @Resource
    private MybatisInterceptorConfig mybatisInterceptorConfig;

    @Autowired
    public void register(){
        mybatisInterceptorConfig.addMapper(AppCatalogDao.class.getName(), new String []{
                "tbcm_catalogapp"
        });
        // Each array holds every table that the DAO's statements use, including tables outside the
        // catalog prefix.
        mybatisInterceptorConfig.addMapper(AppCatalogNodeDao.class.getName(), new String []{
                "tbcm_catalognodeapp",
                "tbds_datasetmeta",
                "tbds_service"
        });
        mybatisInterceptorConfig.addMapper(AppCatalogRightDao.class.getName(), new String []{
                "tbcm_catalogappright"
        });
        mybatisInterceptorConfig.addMapper(CatalogFavoriteNodeDao.class.getName(), new String []{
                "tbcm_catalogfavoritenode"
        });
        mybatisInterceptorConfig.addMapper(CmMapSceneDao.class.getName(), new String []{
                "tbcm_mapscene"
        });
        mybatisInterceptorConfig.addMapper(MapViewSchemeDao.class.getName(), new String []{
                "tbcm_mapviewscheme"
        });
        mybatisInterceptorConfig.addMapper(ResCatalogNodeDao.class.getName(), new String []{
                "tbcm_catalognoderes",
                "tbds_datasetmeta",
                "tbds_service"
        });
        mybatisInterceptorConfig.addMapper(AppCatalogNodeChartDao.class.getName(), new String []{
                "tbcm_catalognodeapp_chart"
        });
        mybatisInterceptorConfig.addMapper(AppCatalogNodeIndicatorDao.class.getName(), new String []{
                "tbcm_catalognodeapp_indicator"
        });
        mybatisInterceptorConfig.addMapper(CmCountStatConfigDao.class.getName(), new String []{
                "tbcm_countstatconfig"
        });
        mybatisInterceptorConfig.addMapper(ResDataInventoryConfigDao.class.getName(), new String []{
                "tbcm_resinventoryconfig"
        });
    }
}
