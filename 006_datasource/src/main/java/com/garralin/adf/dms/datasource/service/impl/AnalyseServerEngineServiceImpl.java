/*
 * Publishes a stored dataset as an analysis service on a service server and records the result
 * against the dataset. createAnalyseService first finds the target server, either from the
 * request's key or from the default analysis server. It then loads the dataset and turns it into
 * publish parameters, with getPublishDataset supplying the database connection details. Before
 * publishing, it tries to remove any service of the same type already recorded for the dataset. It
 * then publishes through the server object, swaps that dataset's service record of the same type
 * for the new one, and writes a system log entry.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.funcservice.DatasetFuncServiceDTO;
import com.garralin.adf.dms.datasource.dto.funcservice.FuncServiceCreateDTO;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.AnalyseServerEngineService;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.analyse.AnalyseServer;
import com.garralin.adf.gis.geosrv.analyse.AnalyseService;
import com.garralin.adf.gis.geosrv.analyse.AnalyseServicePublishField;
import com.garralin.adf.gis.geosrv.analyse.AnalyseServicePublishParams;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AnalyseServerEngineServiceImpl implements AnalyseServerEngineService {

    private static final Logger log = LoggerFactory.getLogger(AnalyseServerEngineServiceImpl.class);

    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private GeoServerEngineService geoServerEngineService;
    @Resource
    private SysLogService sysLogService;

    /**
     * Returns the new service record (server key, name, type and URL), which is also saved in the
     * dataset's service list. An unsupported dataset or data source type, or a missing default
     * server, throws a RuntimeException before anything is deleted or published.
     */
    @Override
    public DatasetFuncServiceDTO createAnalyseService(FuncServiceCreateDTO serviceCreateDTO) {
        DataSourceDTO serverSourceDTO = null;
        //1.验证参数
        if (StringUtil.isNotEmpty(serviceCreateDTO.getServerKey())) {
            serverSourceDTO = dataSourceService.getDataSourceDetail(serviceCreateDTO.getServerKey());
        } else {
            // With no key given, the default server for the service-server store type and the
            // analysis-server source type is used.
            serverSourceDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.ServiceServer.getValue(), DataSourceTypeEnum.AnalyseServer.getValue());
            if (serverSourceDTO == null) throw new RuntimeException("未设置默认应用分析服务器");
            // The resolved key is written back into the request because the saved record takes its
            // server key from the request, not from serverSourceDTO; without this the record would
            // carry an empty key.
            serviceCreateDTO.setServerKey(serverSourceDTO.getKey());
        }

        //3.组装发布参数
        String datasetId = serviceCreateDTO.getDatasetId();
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
        PublishDataset publishDataset = this.getPublishDataset(datasetDTO);
        String serviceName = serviceCreateDTO.getServiceName();
        AnalyseServicePublishParams publishParams = new AnalyseServicePublishParams();
        publishParams.setPublishDataset(publishDataset);
        publishParams.setServiceName(serviceName);
        // The service alias comes from the dataset's alias, not from the request.
        publishParams.setServiceAliasName(datasetDTO.getAliasName());
        publishParams.setServiceType(ServiceType.getByValue(serviceCreateDTO.getServiceType()));
        String geometryField = null;
        String oidField;
        List<FieldDTO> fieldList;
        // Feature classes also supply a shape field for geometry; plain tables leave geometryField
        // null and are published as non-spatial.
        if(datasetDTO instanceof FeatureClassDTO) {
            publishParams.setIsSpatialTable(true);
            FeatureClassDTO featureClassDTO = (FeatureClassDTO) datasetDTO;
            oidField = featureClassDTO.getOidField();
            geometryField = featureClassDTO.getShapeField();
            // A null field list in the request publishes every dataset field. Otherwise only
            // dataset fields whose names match a requested name, ignoring case, are kept, in the
            // dataset's own order; for example, a request of NAME keeps a dataset field called
            // name.
            if (serviceCreateDTO.getFields() == null) {
                fieldList = featureClassDTO.getFields();
            } else {
                fieldList = ListUtil.findAll(featureClassDTO.getFields(),
                        f -> ListUtil.exist(
                                serviceCreateDTO.getFields(), fieldName -> f.getName().equalsIgnoreCase(fieldName)));
            }
        } else if(datasetDTO instanceof TableDatasetDTO) {
            publishParams.setIsSpatialTable(false);
            TableDatasetDTO tableDatasetDTO = (TableDatasetDTO) datasetDTO;
            oidField = tableDatasetDTO.getOidField();
            if (serviceCreateDTO.getFields() == null) {
                fieldList = tableDatasetDTO.getFields();
            } else {
                // Same case-insensitive filtering as for feature classes.
                fieldList = ListUtil.findAll(tableDatasetDTO.getFields(),
                        f -> ListUtil.exist(
                                serviceCreateDTO.getFields(), fieldName -> f.getName().equalsIgnoreCase(fieldName)));
            }
        } else {
            // Any other dataset type is rejected here, before any existing service is touched.
            throw new RuntimeException("不支持的数据集类型：" + datasetDTO.getType());
        }
        List<AnalyseServicePublishField> publishFields = new ArrayList<>();
        // Order numbers follow the kept field list from zero, so three kept fields get 0, 1 and 2
        // whatever fields filtering dropped in between.
        int order = 0;
        for (FieldDTO fieldDTO : fieldList) {
            AnalyseServicePublishField publishField = new AnalyseServicePublishField();
            publishField.setName(fieldDTO.getName());
            publishField.setAlias(fieldDTO.getAliasName());
            publishField.setOrder(order++);
            // The shape field type is sent as the fixed name geometry; every other type is sent as
            // the lower-cased string form of its FieldType constant.
            if(FieldType.Shape.getValue() == fieldDTO.getFieldType()) {
                publishField.setType("geometry");
            } else {
                publishField.setType(FieldType.getByValue(fieldDTO.getFieldType()).toString().toLowerCase());
            }
            publishFields.add(publishField);
        }
        publishParams.setGeometryField(geometryField);
        publishParams.setOidField(oidField);
        publishParams.setFieldList(publishFields);

        //4.删除旧的
        List<DatasetFuncServiceDTO> funcServiceDTOs = dataSourceManager.getDatasetFuncService(serviceCreateDTO.getDatasetId());
        if (funcServiceDTOs != null) {
            // Failures while deleting are only logged, so publishing still goes ahead when the old
            // service could not be removed.
            try {
                DatasetFuncServiceDTO oldService = ListUtil.find(funcServiceDTOs, f -> f.getServiceType().equals(serviceCreateDTO.getServiceType()));
                if (oldService != null) {
                    ServiceType serviceType = ServiceType.getByValue(oldService.getServiceType());
                    // The old service is deleted on the server it was recorded against, which can
                    // differ from the server chosen for the new one.
                    geoServerEngineService.deleteServerService(oldService.getServerKey(), serviceType, oldService.getServiceName());
                }
            } catch (Exception e) {
                log.error("应用分析服务删除失败", e);
            }
        }
        //发布新的
        AnalyseServer geoServer = (AnalyseServer) geoServerEngineService.getGeoServer(serverSourceDTO);
        AnalyseService geoService = (AnalyseService) geoServer.publishService(publishParams);
        //5.存储发布记录
        DatasetFuncServiceDTO newFuncService = new DatasetFuncServiceDTO();
        newFuncService.setServerKey(serviceCreateDTO.getServerKey());
        newFuncService.setServiceName(serviceName);
        newFuncService.setServiceType(serviceCreateDTO.getServiceType());
        newFuncService.setUrl(geoService.getServiceUrl());
        //更新服务信息
        List<DatasetFuncServiceDTO> newFuncServiceDTOs = dataSourceManager.getDatasetFuncService(serviceCreateDTO.getDatasetId());
        if (newFuncServiceDTOs != null) {
            DatasetFuncServiceDTO oldService = ListUtil.find(newFuncServiceDTOs, f -> f.getServiceType().equals(serviceCreateDTO.getServiceType()));
            //删除旧的，增加新的
            if (oldService != null) newFuncServiceDTOs.remove(oldService);
        } else {
            // A dataset with no stored services starts a new list holding only the new record.
            newFuncServiceDTOs = new ArrayList<>();
        }
        newFuncServiceDTOs.add(newFuncService);
        // The whole list is saved back under the dataset id, replacing what was stored.
        dataSourceManager.saveDatasetFuncService(datasetId, newFuncServiceDTOs);

        sysLogService.addLog(LogEventIdConstants.Event_Service, String.format("创建[%s > %s]应用分析服务：%s > %s",
                datasetDTO.getDataSource().getName(), datasetDTO.getName(), serverSourceDTO.getName(), serviceName));
        return newFuncService;
    }

    /**
     * Builds the connection part of the publish request from the dataset's own data source. The
     * dataset name is derived from its id through DatasetUtil, and the URL, user and password are
     * copied from the data source.
     */
    private PublishDataset getPublishDataset(DatasetDTO datasetDTO) {
        //设置发布数据集
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetDTO.getId());
        DataSourceDTO dataSourceDTO = datasetDTO.getDataSource();
        PublishDataset publishDataset = new PublishDataset();
        publishDataset.setDatasetName(datasetNameInfo.getName());
        publishDataset.setDbUrl(dataSourceDTO.getUrl());
        publishDataset.setDbUser(dataSourceDTO.getUserName());
        publishDataset.setDbPassword(dataSourceDTO.getPassword());
        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType());
        int dbType;
        // Each supported data source type maps to a numeric code that is sent as a string, and
        // PostgreSql and Highgo share code 2. Any other type throws, which stops
        // createAnalyseService before any deletion or publishing.
        switch (dataSourceTypeEnum) {
            case OracleSpatial:
                dbType = 1;
                break;
            case PostgreSql:
            case Highgo:
                dbType = 2;
                break;
            case KingBase:
                dbType = 21;
                break;
            case MySql:
                dbType = 3;
                break;
            case MongoDB:
                dbType = 7;
                break;
            default:
                throw new RuntimeException("不支持的数据源类型：" + dataSourceTypeEnum);
        }
        publishDataset.setDbType(String.valueOf(dbType));
        return publishDataset;
    }
}
