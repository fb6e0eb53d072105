/*
 * Lists, looks up, creates, edits and deletes map services, and reads vector tile settings, on two
 * paths chosen by data source key. Server services are not kept in the table: getGeoServer builds
 * a new client from the data source type, url and credentials on every call, and each method asks
 * that client for the current services, while server records come from DataSourceManager. Both
 * kinds of service get ids from DatasetNameInfo.buildDatasetId over key, type value and name, and
 * deleteService reads those parts back to send a deletion to the table or to the server. Vector
 * tile calls on an Atlas server go to the vector tile server it contains.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dao.DsServiceDao;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.create.ExternalServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.ServiceEditDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.funcservice.DatasetFuncServiceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTilePropertiesDTO;
import com.garralin.adf.dms.datasource.entity.DsService;
import com.garralin.adf.dms.datasource.geosrv.AtlasServer;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.gis.basic.PageList;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.analyse.AnalyseServer;
import com.garralin.adf.gis.geosrv.ime.IMEServer;
import com.garralin.adf.gis.geosrv.vtile.VTileGrid;
import com.garralin.adf.gis.geosrv.vtile.VTileServer;
import com.garralin.adf.gis.geosrv.vtile.VTileService;
import com.garralin.adf.gis.geosrv.vtile.VTileServiceStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Map servers (IME, vector tile, Atlas and analysis servers) through the geosrv part's clients, and
 * external services kept as rows of the service table under the data source key "service".
 */
@Service
public class GeoServerEngineServiceImpl implements GeoServerEngineService {
    /**
     * Used only where a failure is logged and the work goes on: grids whose unit cannot be read,
     * and related services that cannot be read or deleted.
     */
    private static final Logger log = LoggerFactory.getLogger(GeoServerEngineServiceImpl.class);

    /** Data source key of the external services. */
    private static final String EXTERNAL_KEY = "service";

    /**
     * Gives data source details (type, url, credentials) by id and the server list, and gives
     * deleteRelateService the dataset metadata and function services.
     */
    @Resource
    private DataSourceManager dataSourceManager;

    /**
     * Table of external services, keyed by the ids built in serviceId; every external read and
     * write goes through it.
     */
    @Resource
    private DsServiceDao dsServiceDao;

    /**
     * Builds a new client for the given data source and asks it; a type that getGeoServer does not
     * handle throws UnsupportedOperationException instead of returning false.
     */
    @Override
    public boolean testConnect(DataSourceDTO dataSourceDTO) {
        return getGeoServer(dataSourceDTO).testConnect();
    }

    @Override
    public List<DataSourceDTO> listServer(List<DataSourceTypeEnum> serviceTypes, String keyword) {
        return listServer(serviceTypes, keyword, null);
    }

    /**
     * Only data sources of store type ServiceServer are listed; serviceTypes filters by data
     * source type, not by map service type.
     */
    @Override
    public List<DataSourceDTO> listServer(List<DataSourceTypeEnum> serviceTypes, String keyword, String owner) {
        return dataSourceManager.listDataSource(Collections.singletonList(DataStoreTypeEnum.ServiceServer), serviceTypes, keyword, owner);
    }

    /**
     * Asks the server for all its services and turns each into a SimpleDatasetDTO; unlike
     * convertService, it sets no data source key, url or capabilities.
     */
    @Override
    public List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO) {
        List<SimpleDatasetDTO> datasets = new ArrayList<>();
        for (IGeoService service : getGeoServer(dataSourceDTO).getServices()) {
            SimpleDatasetDTO dataset = new SimpleDatasetDTO();
            // A service with a null type still gets an id, built with Unknown's value in
            // serviceId, while its serviceType below stays null.
            dataset.setId(serviceId(dataSourceDTO.getKey(), service.getServiceType(), service.getName()));
            dataset.setName(service.getName());
            dataset.setFullName(service.getName());
            dataset.setAliasName(service.getAliasName());
            dataset.setType(DatasetTypeEnum.ServiceDataset.getValue());
            dataset.setServiceType(service.getServiceType() == null ? null : service.getServiceType().getValue());
            datasets.add(dataset);
        }
        return datasets;
    }

    /**
     * Loads the server's full service list and filters it in memory; a null or empty serviceTypes
     * keeps every service.
     */
    @Override
    public List<ServiceDatasetDTO> listService(String dataSourceId, List<ServiceType> serviceTypes) {
        DataSourceDTO server = dataSourceManager.getDataSourceDetail(dataSourceId);
        return getGeoServer(server).getServices().stream()
                .filter(s -> serviceTypes == null || serviceTypes.isEmpty() || serviceTypes.contains(s.getServiceType()))
                .map(s -> convertService(server, s))
                .collect(Collectors.toList());
    }

    /**
     * Paging is left to the server client. A null pageNum becomes 0 and a null pageSize becomes
     * Integer.MAX_VALUE, so a null pageSize asks for everything in one page; with pageNum null and
     * pageSize 20 the client gets index 0 and 20 rows. Whether index 0 means the first page is up
     * to IGeoServer.getServices.
     */
    @Override
    public DatasetPageList<ServiceDatasetDTO> listService(String dataSourceId, List<ServiceType> serviceTypes, String keyword,
                                                          Integer pageNum, Integer pageSize) {
        DataSourceDTO server = dataSourceManager.getDataSourceDetail(dataSourceId);
        int pageIndex = pageNum == null ? 0 : pageNum;
        int rows = pageSize == null ? Integer.MAX_VALUE : pageSize;
        PageList<IGeoService> services = getGeoServer(server).getServices(serviceTypes, keyword, pageIndex, rows);
        DatasetPageList<ServiceDatasetDTO> pageList = new DatasetPageList<>();
        pageList.setList(services.getList().stream().map(s -> convertService(server, s)).collect(Collectors.toList()));
        // The total is the client's count, not the size of the returned page.
        pageList.setTotal(services.getTotal());
        return pageList;
    }

    /**
     * The type filter runs in the DAO query and the keyword filter in memory afterwards, so
     * DatasetPageList pages whatever list is left.
     */
    @Override
    public DatasetPageList<ServiceDatasetDTO> listExternalService(List<ServiceType> serviceTypes, String keyword, String owner,
                                                                  Integer pageNum, Integer pageSize) {
        // A null or empty type list passes null to the DAO; otherwise the types go as their
        // integer values.
        List<Integer> types = serviceTypes == null || serviceTypes.isEmpty() ? null
                : serviceTypes.stream().map(ServiceType::getValue).collect(Collectors.toList());
        // The keyword matches name or alias as a case-insensitive substring, so the keyword Road
        // keeps a row aliased main road. A blank keyword keeps all rows and also keeps contains
        // from being called with null.
        List<ServiceDatasetDTO> services = dsServiceDao.selectByType(types, owner).stream()
                .filter(s -> StringUtil.isEmptyOrWhiteSpace(keyword) || contains(s.getName(), keyword) || contains(s.getAliasName(), keyword))
                .map(this::convertExternalService)
                .collect(Collectors.toList());
        return new DatasetPageList<>(services, pageNum, pageSize);
    }

    @Override
    public ServiceDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String serviceName) {
        return getDatasetDetail(dataSourceDTO, ServiceType.Unknown, serviceName);
    }

    /**
     * An external service is looked up by name; a server's service by type and name, where the
     * type Unknown takes the first service of that name.
     */
    @Override
    public ServiceDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, ServiceType serviceType, String serviceName) {
        // External services are found by name alone. Because the type is part of the id, several
        // rows can share a name, and the first row the DAO returns is used.
        if (EXTERNAL_KEY.equals(dataSourceDTO.getKey())) {
            List<DsService> services = dsServiceDao.selectByName(serviceName);
            // Spring's Assert throws IllegalArgumentException with this message when no row
            // matches.
            Assert.isTrue(services != null && !services.isEmpty(), serviceName + " 服务不存在");
            return convertExternalService(services.get(0));
        }
        IGeoServer geoServer = getGeoServer(dataSourceDTO);
        IGeoService service;
        // Without a usable type, the whole service list is fetched and scanned for the name; with
        // a type, the client looks the service up directly.
        if (serviceType == null || serviceType == ServiceType.Unknown) {
            service = geoServer.getServices().stream().filter(s -> serviceName.equals(s.getName())).findFirst().orElse(null);
        } else {
            service = geoServer.getService(serviceType, serviceName);
        }
        Assert.notNull(service, serviceName + " 服务不存在");
        ServiceDatasetDTO dataset = convertService(dataSourceDTO, service);
        // Only this detail lookup attaches the full data source; list results and the external
        // branch leave it unset.
        dataset.setDataSource(dataSourceDTO);
        return dataset;
    }

    @Override
    public boolean deleteService(String serviceId) {
        // Splits the id back into the data source key, type value and name that serviceId joined.
        DatasetNameInfo nameInfo = new DatasetNameInfo(serviceId);
        if (EXTERNAL_KEY.equals(nameInfo.getDsKey())) {
            // Returns true only when a row was removed, so an unknown external id gives false
            // rather than an exception.
            return dsServiceDao.deleteByPrimaryKey(serviceId) > 0;
        }
        // For a server service, the key part of the id serves as the data source id that loads the
        // server.
        return deleteServerService(nameInfo.getDsKey(), ServiceType.getByValue(nameInfo.getType()), nameInfo.getName());
    }

    /**
     * Returns true whenever the client's delete returns; failures reach the caller as exceptions.
     */
    @Override
    public boolean deleteServerService(String dataSourceId, ServiceType serviceType, String serviceName) {
        DataSourceDTO server = dataSourceManager.getDataSourceDetail(dataSourceId);
        getGeoServer(server).deleteService(serviceType, serviceName);
        return true;
    }

    @Override
    public Integer getExternalServiceCount(String dataSourceId) {
        return dsServiceDao.count(dataSourceId);
    }

    @Override
    public String addExternalService(ExternalServiceCreateDTO externalServiceCreateDTO) {
        // Name and url must contain non-whitespace text, or Assert throws IllegalArgumentException
        // before anything is read.
        Assert.hasText(externalServiceCreateDTO.getName(), "服务名称不能为空");
        Assert.hasText(externalServiceCreateDTO.getUrl(), "服务地址不能为空");
        ServiceType serviceType = ServiceType.getByValue(externalServiceCreateDTO.getServiceType());
        // The id follows the server scheme with key service, so one name can be added once for
        // each service type. A second add with the same type and name is refused here, before the
        // insert.
        String id = serviceId(EXTERNAL_KEY, serviceType, externalServiceCreateDTO.getName());
        Assert.isNull(dsServiceDao.selectByPrimaryKey(id), externalServiceCreateDTO.getName() + " 服务已存在");
        DsService service = new DsService();
        service.setId(id);
        service.setName(externalServiceCreateDTO.getName());
        // A blank alias falls back to the name, which has text by now, so the stored alias is
        // never blank.
        service.setAliasName(StringUtil.isEmptyOrWhiteSpace(externalServiceCreateDTO.getAliasName())
                ? externalServiceCreateDTO.getName() : externalServiceCreateDTO.getAliasName());
        service.setServiceType(serviceType.getValue());
        service.setUrl(externalServiceCreateDTO.getUrl());
        service.setCategory(externalServiceCreateDTO.getCategory());
        service.setExt(externalServiceCreateDTO.getExtension());
        dsServiceDao.insert(service);
        return id;
    }

    /**
     * Only alias, url and extension can change. A null field keeps the stored value while an empty
     * string overwrites it, and the whole row is written back.
     */
    @Override
    public void updateService(ServiceEditDTO serviceEditDTO) {
        // Only rows of the external service table are found, so server services cannot be edited
        // here.
        DsService service = dsServiceDao.selectByPrimaryKey(serviceEditDTO.getId());
        Assert.notNull(service, "服务不存在");
        if (serviceEditDTO.getAliasName() != null) {
            service.setAliasName(serviceEditDTO.getAliasName());
        }
        if (serviceEditDTO.getUrl() != null) {
            service.setUrl(serviceEditDTO.getUrl());
        }
        if (serviceEditDTO.getExtension() != null) {
            service.setExt(serviceEditDTO.getExtension());
        }
        dsServiceDao.updateByPrimaryKey(service);
    }

    /**
     * A new client is built on every call from the data source type and its url and credentials;
     * nothing is cached, so each public method works against the server's current state.
     */
    @Override
    public IGeoServer getGeoServer(DataSourceDTO serverDataSourceDTO) {
        DataSourceTypeEnum type = DataSourceTypeEnum.getByValue(serverDataSourceDTO.getDataSourceType());
        String url = serverDataSourceDTO.getUrl();
        String user = serverDataSourceDTO.getUserName();
        String password = serverDataSourceDTO.getPassword();
        switch (type) {
            case IMEServer:
                return new IMEServer(url, user, password);
            case VTileServer:
                return new VTileServer(url, user, password);
            case AtlasServer:
                return new AtlasServer(url, user, password);
            case AnalyseServer:
                return new AnalyseServer(url, user, password);
            default:
                throw new UnsupportedOperationException("不支持的服务器类型：" + type);
        }
    }

    /**
     * The grid unit of each grid as the server's registration checks it (VTileServer.gridUnit).
     */
    @Override
    public VTilePropertiesDTO getVTileProperties(String serviceId) {
        // serviceId is resolved as a server data source id, and an Atlas server yields the vector
        // tile server it contains.
        VTileServer server = getVTileServer(serviceId);
        VTilePropertiesDTO properties = new VTilePropertiesDTO();
        List<VTileGrid> grids = server.getGrids();
        Map<String, String> gridUnit = new HashMap<>();
        for (VTileGrid grid : grids) {
            // A grid whose unit cannot be computed is logged and gets 1, so one bad grid does not
            // fail the whole call; the map is keyed by grid id.
            String unit = "1";
            try {
                unit = String.valueOf(VTileServer.gridUnit(grid));
            } catch (Exception e) {
                log.error(grid.getName() + " 金字塔读取失败", e);
            }
            gridUnit.put(grid.getId(), unit);
        }
        properties.setGrids(grids);
        properties.setGridUnit(gridUnit);
        properties.setCacheDatasources(server.getMongoDatasource());
        properties.setMapServerUrl(server.getMapServerUrl());
        return properties;
    }

    /**
     * The workspace is looked up as a vector tile service name, and the styles are listed by that
     * service's id.
     */
    @Override
    public List<VTileServiceStyle> listVTileServiceStyle(String serverId, String workspace) {
        VTileServer server = getVTileServer(serverId);
        return server.getServiceStyles(getVTileService(server, workspace).getId());
    }

    /**
     * Resolves the server and the service the same way as listVTileServiceStyle, then sets the
     * default style by service id.
     */
    @Override
    public void setVTileServiceDefaultStyle(String serviceId, String workspace, String styleName) {
        VTileServer server = getVTileServer(serviceId);
        server.setDefaultStyle(getVTileService(server, workspace).getId(), styleName);
    }

    /**
     * Deletes the services published for a dataset: the render service recorded in its metadata,
     * when this system created it, and the function services, each on the server it was published
     * to. A service that is gone already is only logged.
     */
    @Override
    public void deleteRelateService(String relServiceId) {
        // Each step has its own try, so a failure reading metadata or deleting the render service
        // still lets the function services be deleted.
        try {
            DatasetMetaDTO datasetMeta = dataSourceManager.getDatasetMeta(relServiceId);
            DatasetRenderDTO render = datasetMeta == null ? null : datasetMeta.getRender();
            // A null or false isCreate keeps the render service. External services come from
            // convertExternalService with isCreate false, so they are never removed here.
            if (render != null && Boolean.TRUE.equals(render.getIsCreate())) {
                deleteServerService(render.getServerKey(), ServiceType.getByValue(render.getServiceType()),
                        render.getServiceName());
            }
        } catch (Exception e) {
            log.error(relServiceId + " 渲染服务删除失败", e);
        }
        List<DatasetFuncServiceDTO> funcServices;
        // If the function service list cannot be read, the method logs the failure and returns,
        // since there is nothing to delete.
        try {
            funcServices = dataSourceManager.getDatasetFuncService(relServiceId);
        } catch (Exception e) {
            log.error(relServiceId + " 关联服务读取失败", e);
            return;
        }
        if (funcServices == null) {
            return;
        }
        for (DatasetFuncServiceDTO funcService : funcServices) {
            // Each deletion is tried on its own, so one failure does not stop the rest.
            try {
                deleteServerService(funcService.getServerKey(), ServiceType.getByValue(funcService.getServiceType()),
                        funcService.getServiceName());
            } catch (Exception e) {
                log.error(funcService.getServiceName() + " 关联服务删除失败", e);
            }
        }
    }

    /**
     * An Atlas server carries a vector tile server, which is returned. Any other server that is
     * not a VTileServer fails Assert.isInstanceOf with IllegalArgumentException.
     */
    private VTileServer getVTileServer(String serverKey) {
        IGeoServer server = getGeoServer(dataSourceManager.getDataSourceDetail(serverKey));
        if (server instanceof AtlasServer) {
            return ((AtlasServer) server).getVTileServer();
        }
        Assert.isInstanceOf(VTileServer.class, server, "不是矢量瓦片服务器");
        return (VTileServer) server;
    }

    private VTileService getVTileService(VTileServer server, String serviceName) {
        // The cast relies on the client returning a VTileService for the VectorTileService type.
        IGeoService service = server.getService(ServiceType.VectorTileService, serviceName);
        Assert.notNull(service, serviceName + " 服务不存在");
        return (VTileService) service;
    }

    /**
     * A null type is replaced by Unknown's value, so a service with no type gets the same id as a
     * service of type Unknown with the same key and name.
     */
    private static String serviceId(String dsKey, ServiceType serviceType, String name) {
        return DatasetNameInfo.buildDatasetId(dsKey, serviceType == null ? ServiceType.Unknown.getValue() : serviceType.getValue(), name);
    }

    private static boolean contains(String text, String keyword) {
        // A null text never matches. The keyword must be non-null, which the blank check in
        // listExternalService ensures. Both sides are lowercased with the default locale.
        return text != null && text.toLowerCase().contains(keyword.toLowerCase());
    }

    /**
     * Builds the full list entry for a server service; the vector tile fields are copied only when
     * the client returns a VTileService.
     */
    private ServiceDatasetDTO convertService(DataSourceDTO server, IGeoService service) {
        ServiceDatasetDTO dataset = new ServiceDatasetDTO();
        dataset.setId(serviceId(server.getKey(), service.getServiceType(), service.getName()));
        dataset.setName(service.getName());
        dataset.setFullName(service.getName());
        dataset.setAliasName(service.getAliasName());
        dataset.setDsKey(server.getKey());
        dataset.setType(DatasetTypeEnum.ServiceDataset.getValue());
        dataset.setServiceType(service.getServiceType() == null ? null : service.getServiceType().getValue());
        dataset.setServiceUrl(service.getServiceUrl());
        dataset.setServiceCapabilities(service.getServiceCapabilities());
        if (service instanceof VTileService) {
            VTileService vtileService = (VTileService) service;
            dataset.setMapServerUrl(vtileService.getMapServerUrl());
            dataset.setStyleId(vtileService.getStyleId());
            dataset.setHasLabel(vtileService.getHasLabel());
            dataset.setDataServiceTableNames(vtileService.getDataServiceTableNames());
        }
        return dataset;
    }

    /**
     * Stored rows map straight over, keeping the stored id and the stored service type. The render
     * record points at the service itself with isCreate false and server key service, which keeps
     * deleteRelateService from deleting it.
     */
    private ServiceDatasetDTO convertExternalService(DsService service) {
        ServiceDatasetDTO dataset = new ServiceDatasetDTO();
        dataset.setId(service.getId());
        dataset.setName(service.getName());
        dataset.setFullName(service.getName());
        dataset.setAliasName(service.getAliasName());
        dataset.setDsKey(EXTERNAL_KEY);
        dataset.setType(DatasetTypeEnum.ServiceDataset.getValue());
        dataset.setServiceType(service.getServiceType());
        dataset.setServiceUrl(service.getUrl());
        dataset.setExtension(service.getExt());
        DatasetRenderDTO render = new DatasetRenderDTO();
        render.setIsCreate(false);
        render.setServerKey(EXTERNAL_KEY);
        render.setServiceName(service.getName());
        render.setServiceType(service.getServiceType());
        render.setUrl(service.getUrl());
        dataset.setRender(render);
        return dataset;
    }
}
