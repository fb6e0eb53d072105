/*
 * Publishes datasets as map services on a geo server and records the result as a render index (a
 * DatasetRenderDTO) stored against the dataset through DataSourceManager. Vector data goes to a
 * vector-tile service, while raster, mosaic and tile data go to services published with
 * IMEServicePublishParams; temporary services are published and returned without being saved.
 * Existing services can be linked instead of created, and deleting an index removes the record
 * and, for services this code created, the service on the server. The batch methods wrap the
 * single-item ones and turn each item's exception into a failed result entry. Shared helpers build
 * the PublishDataset connection description, pick the default server and make service names
 * unique; on re-publication the new service is always published before the old one is deleted.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.PinyinUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.properties.DefaultCoordSchemeProperties;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.constant.ServiceFormatEnum;
import com.garralin.adf.dms.datasource.constant.TileFileSourceFormatEnum;
import com.garralin.adf.dms.datasource.dto.DatasetMetaDTO;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.RasterDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.ServiceDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.TileFileDataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatasetDTO;
import com.garralin.adf.dms.datasource.dto.model.ModelDatasetDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.IMEServiceCreateDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.RenderIndexResultDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.RenderIndexSelectDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.VTileServiceCreateDTO;
import com.garralin.adf.dms.datasource.geosrv.AtlasServer;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.service.RenderIndexService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.geosrv.ime.IMEDatasourceType;
import com.garralin.adf.gis.geosrv.ime.IMEServer;
import com.garralin.adf.gis.geosrv.ime.IMEServicePublishParams;
import com.garralin.adf.gis.geosrv.publish.PublishDataset;
import com.garralin.adf.gis.geosrv.vtile.VTileDatasourceType;
import com.garralin.adf.gis.geosrv.vtile.VTileGrid;
import com.garralin.adf.gis.geosrv.vtile.VTileServer;
import com.garralin.adf.gis.geosrv.vtile.VTileService;
import com.garralin.adf.gis.geosrv.vtile.VTileServicePublishParams;
import com.garralin.adf.gis.geosrv.vtile.VTileServiceStyle;
import com.garralin.adf.gis.tile.TileType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring service whose fields are all injected collaborators plus a static logger, so calls share
 * no mutable state held by this class.
 */
@Service
public class RenderIndexServiceImpl implements RenderIndexService {

    private static final Logger log = LoggerFactory.getLogger(RenderIndexServiceImpl.class);

    @Resource
    private DataSourceService dataSourceService;

    /**
     * Store of render-index records keyed by dataset id: read with getDatasetRender or
     * getDatasetMeta, written with saveDatasetRender, where saving null clears the record.
     */
    @Resource
    private DataSourceManager dataSourceManager;

    /**
     * Turns a server data source record into a live IGeoServer, which is then used to look up,
     * publish, delete and re-cache services.
     */
    @Resource
    private GeoServerEngineService geoServerEngineService;

    @Resource
    private DatumDatabaseService datumDatabaseService;

    @Resource
    private GeoDatabaseService geoDatabaseService;

    @Resource
    private SysLogService sysLogService;

    /**
     * Supplies the configured tiling scheme name and SRID. These are used to pick a vector-tile
     * grid, to set the pyramid key for DTile services and to choose the SRID of temporary raster
     * services.
     */
    @Resource
    private DefaultCoordSchemeProperties defaultCoordSchemeProperties;

    /**
     * Processes each request on its own. The result entry is added to the list before the attempt,
     * so a failed item still appears with success false and the exception message, and later items
     * still run. Parsing the dataset id happens outside the try, so an exception there stops the
     * whole batch.
     */
    @Override
    public List<RenderIndexResultDTO> createVectorRenderIndex(List<VTileServiceCreateDTO> serviceCreateDTOs) {
        List<RenderIndexResultDTO> resultDTOS = new ArrayList<>();

        for (VTileServiceCreateDTO serviceCreateDTO : serviceCreateDTOs) {
            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(serviceCreateDTO.getDatasetId());
            RenderIndexResultDTO resultDTO = new RenderIndexResultDTO();
            resultDTO.setDatasetId(serviceCreateDTO.getDatasetId());
            resultDTO.setDatasetName(datasetNameInfo.getName());
            resultDTOS.add(resultDTO);

            try {
                DatasetRenderDTO renderDTO = createVectorRenderIndex(serviceCreateDTO);
                resultDTO.setRender(renderDTO);
                resultDTO.setSuccess(true);
            }catch (Exception e){
                log.error(e.getMessage(), e);
                resultDTO.setSuccess(false);
                resultDTO.setMessage(e.getMessage());
            }
        }

        return resultDTOS;
    }

    /**
     * Resolves the target server, resolves linked datasets to the geo dataset that is actually
     * published, and reuses an unchanged earlier service if one exists. Otherwise it reads field
     * and spatial information from the opened dataset, publishes a vector-tile service, removes
     * the superseded service and saves a new render record.
     */
    @Override
    public DatasetRenderDTO createVectorRenderIndex(VTileServiceCreateDTO serviceCreateDTO) {
        DataSourceDTO serverSourceDTO;
        // With no server key the default server is used, and its key is written back into the
        // request DTO, so the record saved later carries the key of the server that was actually
        // used.
        if (StringUtil.isNotEmpty(serviceCreateDTO.getServerKey())) {
            serverSourceDTO = dataSourceService.getDataSourceDetail(serviceCreateDTO.getServerKey());
        } else {
            serverSourceDTO = getDefaultGeoServerSource(DataSourceTypeEnum.VTileServer);
            serviceCreateDTO.setServerKey(serverSourceDTO.getKey());
        }
        IGeoServer geoServer = geoServerEngineService.getGeoServer(serverSourceDTO);

        //2.查找数据集渲染索引信息,重发布时若没有修改服务名，则不删除原服务
        String datasetId = serviceCreateDTO.getDatasetId();
        DatasetNameInfo nameInfo = new DatasetNameInfo(datasetId);
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(nameInfo.getType());
        // Mosaic, datum and model datasets are not published themselves. Their catalog dataset or
        // geo dataset id replaces datasetId and nameInfo, so the render record is read and saved
        // under that linked id, not under the requested id.
        switch (datasetType) {
            case MosaicDataset:
                MosaicDatasetDTO mosaicDatasetDTO = (MosaicDatasetDTO) dataSourceService.getDatasetDetail(serviceCreateDTO.getDatasetId());
                datasetId = mosaicDatasetDTO.getCatalogDatasetId();
                nameInfo = new DatasetNameInfo(datasetId);
                break;
            case DatumDataset:
                DatumDatasetDTO datumDatasetDTO = (DatumDatasetDTO) dataSourceService.getDatasetDetail(serviceCreateDTO.getDatasetId());
                datasetId = datumDatasetDTO.getGeoDatasetId();
                nameInfo = new DatasetNameInfo(datasetId);
                break;
            case ModelDataset:
                ModelDatasetDTO modelDatasetDTO = (ModelDatasetDTO) dataSourceService.getDatasetDetail(serviceCreateDTO.getDatasetId());
                datasetId = modelDatasetDTO.getGeoDatasetId();
                nameInfo = new DatasetNameInfo(datasetId);
                break;
            default:
                break;
        }

        DatasetRenderDTO datasetRender = dataSourceManager.getDatasetRender(datasetId);

        // Short-circuit for re-publication: if this code created the previous service, the
        // requested name is unchanged and the service still exists on the server, only its cache
        // is rebuilt and the old record is returned. Field, style or grid changes in the request
        // are then not applied. If the service has gone, execution falls through to a full
        // publish.
        if (datasetRender != null
                && Boolean.TRUE.equals(datasetRender.getIsCreate()) &&
                datasetRender.getServiceName().equals(serviceCreateDTO.getServiceName())) {
            IGeoService geoService = geoServer.getService(ServiceType.VectorTileService, datasetRender.getServiceName());
            if(geoService != null){
                geoServer.reCreateCache(geoService);
                return datasetRender;
            }
        }

        // Accumulators filled while the workspace is open. The center, gridUnit and srid values
        // stay null when unknown and are passed to the publish parameters as null.
        List<String> publishFields = new ArrayList<>();
        String oidFieldName = null;
        String shapeFieldName = null;
        FeatureType featureType = FeatureType.Unknown;
        Double centerX=null;
        Double centerY=null;
        Integer gridUnit=null;
        Integer srid=null;

        //3.读取数据集信息
        DataSourceDTO geoDataSource = geoDatabaseService.getDatabaseDetail(nameInfo.getDsKey());
        DataSourceTypeEnum geoDataSourcType = DataSourceTypeEnum.getByValue(geoDataSource.getDataSourceType());
        // The workspace is closed in the finally block whether reading succeeds or throws.
        // Assert.notNull throws IllegalArgumentException when the connection or the dataset cannot
        // be opened.
        IFeatureWorkspace workspace = GeoDatabaseUtil.openGeoDatabase(geoDataSource);
        Assert.notNull(workspace, "数据源连接失败！");
        IGeoDataset geoDataset;
        try {
            geoDataset = workspace.openGeoDataset(nameInfo.getName());
            Assert.notNull(geoDataset, nameInfo.getName() + "数据集打开失败！");

            IFields fields = null;
            if (geoDataset instanceof IFeatureClass) {
                IFeatureClass featureClass = (IFeatureClass) geoDataset;
                fields = featureClass.getFields();
                // Shape and OID names go through getPublishFieldName, so they use the physical
                // column name or the database-specific case, which matches the names put into
                // publishFields.
                shapeFieldName = getPublishFieldName(geoDataSourcType, featureClass.getFields().findField(featureClass.getShapeFieldName()));
                oidFieldName = getPublishFieldName(geoDataSourcType, featureClass.getFields().findField(featureClass.getOidFieldName()));
                featureType = featureClass.getFeatureType();

                // The center is the midpoint of the extent. Example: x from 100 to 120 and y from
                // 30 to 40 give the center (110, 35). A null or empty extent leaves both
                // coordinates null.
                if(featureClass.getExtent()!=null&&!featureClass.getExtent().isEmpty()) {
                    centerX = (featureClass.getExtent().getXMax() + featureClass.getExtent().getXMin()) / 2.0;
                    centerY = (featureClass.getExtent().getYMax() + featureClass.getExtent().getYMin()) / 2.0;
                }

                // gridUnit becomes 0 only for a projected reference system; for any other type it
                // stays null. The SRID is taken whenever a reference system is present.
                if(featureClass.getSpatialReferenceSystem()!=null){
                    if(featureClass.getSpatialReferenceSystem().getType() == SpatialReferenceSystemType.Projected)
                        gridUnit = 0;
                    srid = featureClass.getSpatialReferenceSystem().getSrid();
                }
            } else if (geoDataset instanceof ITableView) {
                // For a view the feature type comes from the view itself, but fields are read only
                // when it is also an ITable. Otherwise fields and shapeFieldName stay null and the
                // geometry check below rejects it.
                ITableView tableView = (ITableView) geoDataset;
                featureType = tableView.getFeatureType();

                if (tableView instanceof ITable) {
                    ITable table = (ITable) geoDataset;
                    fields = table.getFields();
                    for (IField field : fields) {
                        if (field.getFieldType() == FieldType.OID) {
                            // Only the first OID field and the first Shape field count. The first
                            // Shape field also supplies gridUnit and srid through its spatial
                            // reference, in the same way as for a feature class.
                            if (oidFieldName == null)
                                oidFieldName = getPublishFieldName(geoDataSourcType, field);
                        } else if (field.getFieldType() == FieldType.Shape) {
                            if (shapeFieldName == null) {
                                shapeFieldName = getPublishFieldName(geoDataSourcType, field);
                                GeometryField geometryField = (GeometryField) field;

                                if(geometryField.getSpatialReferenceSystem()!=null){
                                    if(geometryField.getSpatialReferenceSystem().getType() == SpatialReferenceSystemType.Projected)
                                        gridUnit = 0;
                                    srid = geometryField.getSpatialReferenceSystem().getSrid();
                                }
                            }
                        }
                    }
                }
            } else {
                // Any dataset that is neither a feature class nor a table view is rejected before
                // any publish work.
                throw new RuntimeException(geoDataset.getName() + ":" + geoDataset.getType() + "不支持创建矢量渲染索引");
            }

            // Without a geometry column there is nothing to tile. This also catches table views
            // that have no Shape field.
            if (shapeFieldName == null) {
                throw new RuntimeException(geoDataset.getName() + "不存在几何字段");
            }

            // A null field list publishes every field in dataset order. A non-null list, even an
            // empty one, publishes the shape field, then the OID field if present, then each
            // requested field found in the dataset. OID and Shape are skipped so they are not
            // added twice, and names not found are ignored. Example: the request [name, objectid,
            // x] with OID objectid and no field x gives [shape, objectid, name]. A name repeated
            // in the request is added again each time.
            if (serviceCreateDTO.getFields() == null) {
                for (IField field : fields) {
                    publishFields.add(getPublishFieldName(geoDataSourcType, field));
                }
            } else {
                publishFields.add(shapeFieldName);
                if(oidFieldName != null)
                    publishFields.add(oidFieldName);
                for (String fldName : serviceCreateDTO.getFields()) {
                    IField field = fields.findField(fldName);
                    if (field != null &&
                            field.getFieldType() != FieldType.OID &&
                            field.getFieldType() != FieldType.Shape) {
                        publishFields.add(getPublishFieldName(geoDataSourcType, field));
                    }
                }
            }

        } finally {
            workspace.close();
        }

        //4.发布矢量切片服务
        DatasetDTO datasetDTO = GeoDatasetUtil.getGeoDatasetDTO(nameInfo.getDsKey(), geoDataset);
        datasetDTO.setDataSource(geoDataSource);
        PublishDataset publishDataset = getPublishDataset(datasetDTO, ServiceType.VectorTileService);
        // The requested name gets a numeric suffix if the server already has a vector-tile service
        // by that name, so the name actually published can differ from the one requested.
        String serviceName = generateServiceName(geoServer, ServiceType.VectorTileService, serviceCreateDTO.getServiceName());

        VTileServicePublishParams publishParams = new VTileServicePublishParams();
        publishParams.setPublishDataset(publishDataset);
        publishParams.setServiceName(serviceName);
        publishParams.setServiceAliasName(datasetDTO.getAliasName());
        publishParams.setGridId(serviceCreateDTO.getGridId());
        publishParams.setCacheDatasourceId(serviceCreateDTO.getCacheDatasourceId());
        publishParams.setCutStartLevel(serviceCreateDTO.getCutStartLevel());
        publishParams.setCutEndLevel(serviceCreateDTO.getCutEndLevel());
        publishParams.setFeatureType(featureType.getValue());
        publishParams.setGeometryField(shapeFieldName);
        publishParams.setFieldNameList(publishFields);
        publishParams.setStyleId(serviceCreateDTO.getStyleId());
        publishParams.setStyleJson(serviceCreateDTO.getStyleJson());
        publishParams.setCreateMapCache(serviceCreateDTO.getCreateMapCache());
        publishParams.setCenterX(centerX);
        publishParams.setCenterY(centerY);
        publishParams.setGridUnit(gridUnit);
        publishParams.setSrid(srid);
        // Grid fallback: only when the request gives no grid id and a tiling scheme name is
        // configured, the first server grid whose name equals that scheme is used. If none
        // matches, the grid id stays empty.
        if(StringUtil.isEmptyOrWhiteSpace(publishParams.getGridId())){
            if (!StringUtil.isEmptyOrWhiteSpace(defaultCoordSchemeProperties.getTilingSchemeName())) {
                List<VTileGrid> grids = vTileServerOf(geoServer).getGrids();
                if(grids!=null&&grids.size()>0){
                    for (VTileGrid grid: grids) {
                        if(grid.getName().equals(defaultCoordSchemeProperties.getTilingSchemeName())){
                            publishParams.setGridId(grid.getId());
                            break;
                        }
                    }
                }
            }
        }

        VTileService geoService = (VTileService) geoServer.publishService(publishParams);

        // The old service is removed only after the new one is published, only if this code
        // created it, and only if its name differs from the new one. A failed delete is logged,
        // not thrown, so the new record is still saved.
        if (datasetRender != null && Boolean.TRUE.equals(datasetRender.getIsCreate())) {
            try {
                if (!datasetRender.getServiceName().equals(serviceName)) {
                    geoServer.deleteService(ServiceType.VectorTileService, datasetRender.getServiceName());
                }
            } catch (Exception e) {
                log.error("服务删除失败：" + datasetRender.getServiceName(), e);
            }
        }

        //5.保存数据集渲染索引信息
        DatasetRenderDTO datasetRenderInfo = new DatasetRenderDTO();
        // isCreate true marks the service as owned by this code. The re-publication check above
        // and deleteDatasetRender both rely on this flag before reusing or deleting the service.
        datasetRenderInfo.setIsCreate(true);
        datasetRenderInfo.setServerKey(serviceCreateDTO.getServerKey());
        datasetRenderInfo.setServer(geoServer.getUrl());
        datasetRenderInfo.setServiceName(serviceName);
        datasetRenderInfo.setServiceType(ServiceType.VectorTileService.getValue());
        datasetRenderInfo.setUrl(geoService.getServiceUrl());
        datasetRenderInfo.setMapServer(geoService.getMapServerUrl());
        datasetRenderInfo.setStyleId(geoService.getStyleId());
        datasetRenderInfo.setHasLabel(geoService.getHasLabel());
        datasetRenderInfo.setServiceCapabilities(geoService.getServiceCapabilities());
        // For an Atlas server the stored server URL is replaced with that of its vector-tile
        // server, the same replacement as in saveSelectRenderIndex.
        if (geoServer instanceof AtlasServer) {
            datasetRenderInfo.setServer(((AtlasServer) geoServer).getVTileServer().getUrl());
        }

        // Saved under the possibly resolved datasetId, so for a mosaic the record belongs to its
        // catalog dataset.
        dataSourceManager.saveDatasetRender(datasetId, datasetRenderInfo);

        sysLogService.addLog(LogEventIdConstants.Event_Service, String.format("创建[%s > %s]矢量渲染索引：%s > %s",
                datasetDTO.getDataSource().getName(), datasetDTO.getName(),
                serverSourceDTO.getName(), serviceName));

        return datasetRenderInfo;
    }

    /**
     * Same per-item pattern as the vector batch: every request gets an entry, exceptions become
     * success false plus the message, and parsing the dataset id is outside the try.
     */
    @Override
    public List<RenderIndexResultDTO> createRasterRenderIndex(List<IMEServiceCreateDTO> serviceCreateDTOs) {
        List<RenderIndexResultDTO> resultDTOS = new ArrayList<>();

        for (IMEServiceCreateDTO serviceCreateDTO : serviceCreateDTOs) {
            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(serviceCreateDTO.getDatasetId());
            RenderIndexResultDTO resultDTO = new RenderIndexResultDTO();
            resultDTO.setDatasetId(serviceCreateDTO.getDatasetId());
            resultDTO.setDatasetName(datasetNameInfo.getName());
            resultDTOS.add(resultDTO);

            try{
                DatasetRenderDTO renderDTO = createRasterRenderIndex(serviceCreateDTO);
                resultDTO.setRender(renderDTO);
                resultDTO.setSuccess(true);
            }catch (Exception e){
                log.error(e.getMessage(), e);
                resultDTO.setSuccess(false);
                resultDTO.setMessage(e.getMessage());
            }
        }

        return resultDTOS;
    }

    @Override
    public DatasetRenderDTO createRasterRenderIndex(IMEServiceCreateDTO serviceCreateDTO) {
        // Publishes the raster alone, without also creating a vector service for a mosaic catalog.
        return createRasterRenderIndex(serviceCreateDTO, false);
    }

    @Override
    public DatasetRenderDTO createRasterRenderIndex(IMEServiceCreateDTO serviceCreateDTO, Boolean withCatalogRenderIndex) {
        //1.根据数据集获取目录数据集的矢量服务
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(serviceCreateDTO.getDatasetId());
        // When requested, the dataset must be a mosaic, because it is cast to MosaicDatasetDTO.
        // Its catalog is first published as a vector-tile service through createVectorRenderIndex,
        // and that call saves its own record under the catalog id.
        if(withCatalogRenderIndex) {
            VTileServiceCreateDTO vTileServiceCreateDTO = new VTileServiceCreateDTO();
            MosaicDatasetDTO mosaicDatasetDTO = (MosaicDatasetDTO) datasetDTO;
            vTileServiceCreateDTO.setDatasetId(mosaicDatasetDTO.getCatalogDatasetId());

            DatasetRenderDTO catalogDatasetRender = dataSourceManager.getDatasetRender(mosaicDatasetDTO.getCatalogDatasetId());
            // Reusing the catalog's existing service name lets createVectorRenderIndex take its
            // rebuild-cache path when that service was created here and still exists. Otherwise a
            // name is derived from the raster service name.
            if (catalogDatasetRender != null) {
                vTileServiceCreateDTO.setServiceName(catalogDatasetRender.getServiceName());
            } else {
                String catServiceName = serviceCreateDTO.getServiceName();
                // Truncation keeps the derived name at most 60 characters. Example: a 70-character
                // name becomes its first 56 characters plus "_cat", and "dem" becomes "dem_cat".
                if (catServiceName.length() > 56) {
                    catServiceName = catServiceName.substring(0, 56);
                }
                catServiceName = catServiceName + "_cat";
                vTileServiceCreateDTO.setServiceName(catServiceName);
            }

            // The raster's server key is passed on only when that server is an Atlas server.
            // Otherwise the catalog service goes to the default vector-tile server chosen inside
            // createVectorRenderIndex.
            if (StringUtil.isNotEmpty(serviceCreateDTO.getServerKey())) {
                DataSourceDTO serverSourceDTO = dataSourceService.getDataSourceDetail(serviceCreateDTO.getServerKey());
                if (serverSourceDTO.getDataSourceType() == DataSourceTypeEnum.AtlasServer.getValue()) {
                    vTileServiceCreateDTO.setServerKey(serviceCreateDTO.getServerKey());
                }
            }

            // With no catalog style given, the generated polygon style is edited so that, on every
            // level, the first style entry has fill turned off and fillOpacity 0, which leaves
            // polygon interiors unfilled. This assumes each level holds at least one entry with at
            // least one style.
            if (StringUtil.isEmptyOrWhiteSpace(serviceCreateDTO.getCatalogStyleJson())) {
                //创建矢量服务
                JSONObject styleJson = VTileServiceStyle.getRenderStyle(vTileServiceCreateDTO.getServiceName(), "polygon");
                JSONObject styleLevelMap = styleJson.getJSONObject("styles");
                //修改样式为透明
                for (String key : styleLevelMap.keySet()) {
                    JSONArray styles = styleLevelMap.getJSONArray(key).getJSONObject(0).getJSONArray("style");
                    JSONObject item = styles.getJSONObject(0);
                    item.put("fillOpacity", 0);
                    item.put("fill", false);
                }

                vTileServiceCreateDTO.setStyleJson(JSONObject.toJSONString(styleJson));
            } else {
                vTileServiceCreateDTO.setStyleJson(serviceCreateDTO.getCatalogStyleJson());
            }

            // The catalog service is published before the raster. If it throws, the raster is not
            // published, and its returned record is not used here.
            createVectorRenderIndex(vTileServiceCreateDTO);
        }

        return createIMERenderIndex(datasetDTO, serviceCreateDTO, ServiceType.DTileService);
    }

    /**
     * Chooses the service type from the tile type and publishes through the shared IME path. The
     * dataset must be a TileDatasetDTO, because of the cast, and any tile type other than raster,
     * terrain or 3D model is rejected.
     */
    @Override
    public DatasetRenderDTO createTileRenderIndex(IMEServiceCreateDTO serviceCreateDTO) {
        //1.获取数据集信息
        DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(serviceCreateDTO.getDatasetId());
        TileDatasetDTO tileDatasetDTO = (TileDatasetDTO) datasetDTO;

        ServiceType serviceType;
        switch (TileType.getByValue(tileDatasetDTO.getTileType())) {
            case RasterTile:
                serviceType = ServiceType.RasterTileService;
                break;
            case TerrainTile:
                serviceType = ServiceType.TerrainService;
                break;
            case Model3DTile:
                serviceType = ServiceType.Tiles3dService;
                break;
            default:
                throw new RuntimeException("数据集不支持发布服务");
        }

        return createIMERenderIndex(datasetDTO, serviceCreateDTO, serviceType);
    }

    /**
     * Shared publishing path for raster and tile datasets. It follows the same reuse, publish,
     * delete-old and save order as the vector path, but reads and saves the record under the
     * dataset id as given, with no resolution of linked datasets.
     */
    private DatasetRenderDTO createIMERenderIndex(DatasetDTO datasetDTO, IMEServiceCreateDTO serviceCreateDTO, ServiceType serviceType) {
        DataSourceDTO serverSourceDTO;
        // Same server choice as the vector path, except that the fallback default type is the IME
        // server. The chosen key is written back into the request DTO.
        if (StringUtil.isNotEmpty(serviceCreateDTO.getServerKey())) {
            serverSourceDTO = dataSourceService.getDataSourceDetail(serviceCreateDTO.getServerKey());
        } else {
            serverSourceDTO = getDefaultGeoServerSource(DataSourceTypeEnum.IMEServer);
            serviceCreateDTO.setServerKey(serverSourceDTO.getKey());
        }
        IGeoServer geoServer = geoServerEngineService.getGeoServer(serverSourceDTO);

        //2.查找数据集渲染索引信息,重发布时若没有修改服务名，则不删除原服务
        DatasetRenderDTO datasetRender = dataSourceManager.getDatasetRender(serviceCreateDTO.getDatasetId());

        if (datasetRender != null
                && Boolean.TRUE.equals(datasetRender.getIsCreate()) &&
                datasetRender.getServiceName().equals(serviceCreateDTO.getServiceName())) {
            // Both this lookup and the name check in generateServiceName use ServiceType.Unknown
            // rather than the target service type.
            IGeoService geoService = geoServer.getService(ServiceType.Unknown, datasetRender.getServiceName());
            if(geoService != null) {
                geoServer.reCreateCache(geoService);
                return datasetRender;
            }
        }

        //4.发布切片服务
        PublishDataset publishDataset = getPublishDataset(datasetDTO, serviceType);

        // Replaces whatever dataset name getPublishDataset set, including the file names of tile
        // sources. The text before the first dot of the full name is kept and the rest is replaced
        // with the short name. Example: full name gis.s1.dem with name dem gives gis.dem. A name
        // with no dot, or with a dot at index 0, becomes just the short name.
        int idx = datasetDTO.getFullName().indexOf(".");
        String oldFullName = idx > 0 ? datasetDTO.getFullName().substring(0, idx) + "." + datasetDTO.getName() : datasetDTO.getName();
        publishDataset.setDatasetName(oldFullName);

        String serviceName = generateServiceName(geoServer, ServiceType.Unknown, serviceCreateDTO.getServiceName());

        IMEServicePublishParams publishParams = new IMEServicePublishParams();
        publishParams.setPublishDataset(publishDataset);
        publishParams.setServiceName(serviceName);
        publishParams.setServiceAliasName(datasetDTO.getAliasName());
        publishParams.setServiceType(serviceType);
        // A pyramid key is set only for DTile (raster) publication and only when a tiling scheme
        // name is configured; tile services never get one.
        if(serviceType==ServiceType.DTileService&&!StringUtil.isEmptyOrWhiteSpace(defaultCoordSchemeProperties.getTilingSchemeName())){
            publishParams.setPyramidKey(defaultCoordSchemeProperties.getTilingSchemeName());
        }

        IGeoService geoService = geoServer.publishService(publishParams);

        // The old service is deleted using the type reported by the newly published service, and
        // only when the name changed. A failure is logged and does not stop the save.
        if (datasetRender != null && Boolean.TRUE.equals(datasetRender.getIsCreate())) {
            try {
                if (!datasetRender.getServiceName().equals(serviceName)) {
                    geoServer.deleteService(geoService.getServiceType(), datasetRender.getServiceName());
                }
            } catch (Exception e) {
                log.error("服务删除失败：" + datasetRender.getServiceName(), e);
            }
        }

        //5.保存数据集渲染索引信息
        DatasetRenderDTO datasetRenderInfo = new DatasetRenderDTO();
        datasetRenderInfo.setIsCreate(true);
        datasetRenderInfo.setServerKey(serviceCreateDTO.getServerKey());
        datasetRenderInfo.setServer(geoServer.getUrl());
        datasetRenderInfo.setServiceName(serviceName);
        datasetRenderInfo.setServiceType(serviceType.getValue());
        datasetRenderInfo.setUrl(geoService.getServiceUrl());

        dataSourceManager.saveDatasetRender(datasetDTO.getId(), datasetRenderInfo);

        // The log message includes the dataset type description, so an unknown type value would
        // make getByValue's result the thing dereferenced here.
        sysLogService.addLog(LogEventIdConstants.Event_Service, String.format("创建%s[%s > %s]渲染索引：%s > %s",
                DatasetTypeEnum.getByValue(datasetDTO.getType()).getDesc(),
                datasetDTO.getDataSource().getName(), datasetDTO.getName(),
                serverSourceDTO.getName(), serviceName));

        return datasetRenderInfo;
    }

    /**
     * Rebuilds the cache of the recorded service. A record with no server key is ignored, and a
     * service no longer found on the server is only logged, so the caller gets no error either
     * way.
     */
    @Override
    public void reloadRenderIndexCache(DatasetRenderDTO datasetRenderDTO) {
        if (!StringUtil.isEmptyOrWhiteSpace(datasetRenderDTO.getServerKey())) {
            DataSourceDTO serverSourceDTO = dataSourceService.getDataSourceDetail(datasetRenderDTO.getServerKey());
            IGeoServer geoServer = geoServerEngineService.getGeoServer(serverSourceDTO);
            IGeoService geoService = geoServer.getService(ServiceType.getByValue(datasetRenderDTO.getServiceType()),
                    datasetRenderDTO.getServiceName());
            if (geoService != null) {
                geoServer.reCreateCache(geoService);
            }
            else{
                log.error(datasetRenderDTO.getServiceName() + "渲染索引不存在");
            }
        }
    }

    /**
     * Publishes a short-lived service for previewing a dataset and returns its description without
     * saving any render record. Tile and raster datasets on shared-folder sources go to the
     * default IME-type server. Feature classes, table views, datum datasets and mosaics go to a
     * vector-tile service, after their geometry source and reference system type are worked out.
     */
    @Override
    public DatasetRenderDTO createTempRenderIndex(String datasetId) {
        //1.判断数据集类型
        DatasetNameInfo datasetNameInfo = new DatasetNameInfo(datasetId);
        DatasetTypeEnum datasetTypeEnum = DatasetTypeEnum.getByValue(datasetNameInfo.getType());

        // All non-vector types land here. Only tile and raster datasets on shared-folder sources
        // return; every other case, including tile or raster data from other sources, reaches the
        // exception at the end of this block.
        if (datasetTypeEnum != DatasetTypeEnum.FeatureClass &&
                datasetTypeEnum != DatasetTypeEnum.TableView &&
                datasetTypeEnum != DatasetTypeEnum.DatumDataset &&
                datasetTypeEnum != DatasetTypeEnum.MosaicDataset) {
            //瓦片数据集
            if (datasetTypeEnum == DatasetTypeEnum.TileDataset) {
                DataSourceDTO dataSourceDTO = dataSourceService.getDataSourceDetail(datasetNameInfo.getDsKey());
                //文件服务
                if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.ShareFolder.getValue()) {
                    // Tile preview: the service is published as a raster tile service with no
                    // service name, and the record is marked with the WMTS format. Unlike the
                    // raster branch, it sets no service name in the record.
                    DataSourceDTO serverSourceDTO = getDefaultGeoServerSource(DataSourceTypeEnum.IMEServer);
                    IGeoServer geoServer = geoServerEngineService.getGeoServer(serverSourceDTO);

                    //发布临时切片服务
                    DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);
                    PublishDataset publishDataset = getPublishDataset(datasetDTO, ServiceType.Unknown);

                    IMEServicePublishParams publishParams = new IMEServicePublishParams();
                    publishParams.setPublishDataset(publishDataset);
                    publishParams.setServiceType(ServiceType.RasterTileService);

                    IGeoService geoService = geoServer.publishTempService(publishParams);

                    DatasetRenderDTO datasetRenderInfo = new DatasetRenderDTO();
                    datasetRenderInfo.setIsCreate(true);
                    datasetRenderInfo.setServerKey(serverSourceDTO.getKey());
                    datasetRenderInfo.setServer(geoServer.getUrl());
                    datasetRenderInfo.setServiceType(ServiceType.RasterTileService.getValue());
                    datasetRenderInfo.setUrl(geoService.getServiceUrl());
                    datasetRenderInfo.setServiceFormat(ServiceFormatEnum.WMTS.getValue());

                    return datasetRenderInfo;
                }
            } else if(datasetTypeEnum == DatasetTypeEnum.RasterDataset){
                DataSourceDTO dataSourceDTO = dataSourceService.getDataSourceDetail(datasetNameInfo.getDsKey());
                //文件服务
                if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.ShareFolder.getValue()) {
                    DataSourceDTO serverSourceDTO = getDefaultGeoServerSource(DataSourceTypeEnum.IMEServer);
                    IGeoServer geoServer = geoServerEngineService.getGeoServer(serverSourceDTO);

                    // publishTempDTileService exists only on IMEServer, so an Atlas server is
                    // asked for its IME server, a plain IME server is used directly, and anything
                    // else is rejected.
                    IMEServer imeServer;
                    if(geoServer instanceof AtlasServer){
                        imeServer = ((AtlasServer) geoServer).getImeServer();
                    }
                    else if(geoServer instanceof IMEServer){
                        imeServer = (IMEServer)geoServer;
                    }
                    else{
                        throw new RuntimeException("不支持的服务类型：" + serverSourceDTO.getName());
                    }

                    //发布临时切片服务
                    DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(datasetId);

                    // SRID choice: a configured tiling scheme wins with its SRID; otherwise a
                    // raster with a geographic reference system keeps its own SRID; in every other
                    // case, including projected rasters and a missing reference, 4490 is used.
                    int srid = 4490;
                    if(!StringUtil.isEmptyOrWhiteSpace(defaultCoordSchemeProperties.getTilingSchemeName()))
                        srid = defaultCoordSchemeProperties.getSrid();
                    else if(datasetDTO instanceof RasterDatasetDTO){
                        RasterDatasetDTO rasterDatasetDTO = (RasterDatasetDTO)datasetDTO;
                        if(rasterDatasetDTO.getSpatialRef()!=null && rasterDatasetDTO.getSpatialRef().getType() == SpatialReferenceSystemType.Geographic)
                            srid = rasterDatasetDTO.getSpatialRef().getSrid();
                    }

                    IGeoService geoService = imeServer.publishTempDTileService(datasetDTO.getFullName(), srid);

                    DatasetRenderDTO datasetRenderInfo = new DatasetRenderDTO();
                    datasetRenderInfo.setIsCreate(true);
                    datasetRenderInfo.setServerKey(serverSourceDTO.getKey());
                    datasetRenderInfo.setServer(geoServer.getUrl());
                    // The service name is whatever the server assigned, since no name was
                    // requested for the temporary service.
                    datasetRenderInfo.setServiceName(geoService.getName());
                    datasetRenderInfo.setServiceType(ServiceType.DTileService.getValue());
                    datasetRenderInfo.setUrl(geoService.getServiceUrl());

                    // The raster extent is copied into the record only when the detail is a
                    // RasterDatasetDTO with a non-null extent; otherwise the bounds stay unset.
                    if(datasetDTO instanceof RasterDatasetDTO){
                        RasterDatasetDTO rasterDatasetDTO = (RasterDatasetDTO)datasetDTO;
                        if(rasterDatasetDTO.getExtent()!= null){
                            datasetRenderInfo.setXmin(rasterDatasetDTO.getExtent().getXmin());
                            datasetRenderInfo.setYmin(rasterDatasetDTO.getExtent().getYmin());
                            datasetRenderInfo.setXmax(rasterDatasetDTO.getExtent().getXmax());
                            datasetRenderInfo.setYmax(rasterDatasetDTO.getExtent().getYmax());
                        }
                    }

                    return datasetRenderInfo;
                }
            }

            throw new RuntimeException("暂不支持的数据集类型：" + datasetTypeEnum);
        }

        //2.文件数据集发布至矢量切片服务，过滤其他类型
        //2.1 读取默认服务器
        DataSourceDTO serverSourceDTO = getDefaultGeoServerSource(DataSourceTypeEnum.VTileServer);
        IGeoServer geoServer = geoServerEngineService.getGeoServer(serverSourceDTO);

        DataSourceDTO dataSourceDTO = dataSourceService.getDataSourceDetail(datasetNameInfo.getDsKey());

        //3.判断数据集类型
        DatasetDTO datasetDTO = null;
        // Defaults: a geographic reference system and the dataset's short name. The branches below
        // may replace both, and srsType later decides the grid unit and grid.
        SpatialReferenceSystemType srsType = SpatialReferenceSystemType.Geographic;
        String serviceName = datasetNameInfo.getShortName();
        // A datum database is replaced by its underlying geo database, and the id by its linked
        // geo dataset, which must be a feature class. The error message still names the originally
        // requested type.
        if (dataSourceDTO.getDataStoreType() == DataStoreTypeEnum.DatumDatabase.getValue()) {
            //地理基础库数据库
            dataSourceDTO = ((DatumDatabaseDTO) dataSourceDTO).getGeoDatabase();
            String geoDatasetId = datumDatabaseService.getGeoDatasetId(datasetId);
            Assert.notNull(geoDatasetId, datasetNameInfo.getName() + " 文件数据集读取失败");
            datasetNameInfo = new DatasetNameInfo(geoDatasetId);
            if (datasetNameInfo.getType() != DatasetTypeEnum.FeatureClass.getValue()) {
                throw new RuntimeException("不支持的文件数据集类型：" + datasetTypeEnum);
            }
        }

        // A geo database is opened and always closed in the finally block, even when a type check
        // or the count limit throws.
        if (dataSourceDTO.getDataStoreType() == DataStoreTypeEnum.GeoDatabase.getValue()) {
            //数据库
            //3.1 连接数据库
            IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
            try {
                //3.2 打开数据集
                IGeoDataset geoDataset = featureWorkspace.openGeoDataset(datasetNameInfo.getName());
                Assert.notNull(geoDataset, datasetNameInfo.getName() + " 数据集不存在");

                // A mosaic is previewed through its catalog dataset, but the reference system type
                // is read from the mosaic itself.
                if (geoDataset.getType() == GeoDatasetType.MosaicDataset) {
                    IMosaicDataset mosaicDataset = (IMosaicDataset) geoDataset;
                    if(mosaicDataset.getSpatialReferenceSystem()!=null)
                        srsType = mosaicDataset.getSpatialReferenceSystem().getType();
                    datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(dataSourceDTO, mosaicDataset.getCatalog());
                } else if (geoDataset.getType() == GeoDatasetType.FeatureClass) {
                    IFeatureClass featureClass = (IFeatureClass) geoDataset;
                    if(featureClass.getSpatialReferenceSystem()!=null)
                        srsType = featureClass.getSpatialReferenceSystem().getType();
                    datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(dataSourceDTO, geoDataset);
                } else if (geoDataset.getType() == GeoDatasetType.TableView) {
                    //空间视图
                    ITableView tableView = (ITableView) geoDataset;
                    // Only spatial views are allowed. The reference system type comes from the
                    // first geometry field found; if no field is a GeometryField, the geographic
                    // default stays.
                    if (tableView.getFeatureType() == FeatureType.Unknown) {
                        throw new RuntimeException("不支持非空间视图类型");
                    }
                    for (int i = 0; i < ((ITable) tableView).getFields().getFieldCount(); i++) {
                        IField field = ((ITable) tableView).getFields().getField(i);
                        if (field instanceof GeometryField) {
                            if(((GeometryField)field).getSpatialReferenceSystem()!=null)
                                srsType = ((GeometryField)field).getSpatialReferenceSystem().getType();
                            break;
                        }
                    }
                    datasetDTO = GeoDatasetUtil.getGeoDatasetDetail(dataSourceDTO, geoDataset);
                } else {
                    throw new RuntimeException("不支持的数据集类型：" + geoDataset.getType());
                }

                // Datasets with more than 1,000,000 features are refused: exactly 1,000,000
                // passes, 1,000,001 throws, and a null count is not checked.
                Long count = geoDataset.getDataCount();
                if (count != null && count > 1000000) {
                    log.error(datasetNameInfo.getName());
                    throw new RuntimeException("数据集要素数量超出限制");
                }

                // Attached so getPublishDataset can read the connection details and the data
                // source type from the DTO.
                datasetDTO.setDataSource(dataSourceDTO);
            } finally {
                if (featureWorkspace != null) {
                    featureWorkspace.close();
                }
            }
        } else if (dataSourceDTO.getDataStoreType() == DataStoreTypeEnum.FileStorageSystem.getValue()) {
            //文件数据源
            //2.2.判断数据源类型
            if(dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.ShareFolder.getValue()){
                //2.2.1 文件服务
                //2.2.2 获取矢量数据集信息
                datasetDTO = dataSourceService.getDatasetDetail(dataSourceDTO, datasetTypeEnum, datasetNameInfo.getName());
                datasetDTO.setDataSource(dataSourceDTO);
                serviceName = FileUtil.getFileNameWithoutExtension(datasetDTO.getName());
                if (datasetDTO instanceof FeatureClassDTO) {
                    if(((FeatureClassDTO)datasetDTO).getSpatialRef()!=null)
                        srsType = ((FeatureClassDTO) datasetDTO).getSpatialRef().getType();
                }
            }
            else{
                throw new RuntimeException("不支持的数据源类型：" + dataSourceDTO.getDataSourceType());
            }
        } else {
            throw new RuntimeException("不支持的数据存储类型：" + dataSourceDTO.getDataStoreType());
        }

        //4.发布临时数据集服务
        PublishDataset publishDataset = getPublishDataset(datasetDTO, ServiceType.VectorTileService);

        // The name is converted to pinyin, lower-cased with the root locale and cut to 30
        // characters; for example, a 45-character result keeps its first 30. No uniqueness check
        // is made here, unlike the saved-index paths.
        serviceName = PinyinUtil.convertToPinYin(serviceName).toLowerCase(Locale.ROOT);
        if(serviceName.length()>30)
            serviceName = serviceName.substring(0,30);

        VTileServicePublishParams publishParams = new VTileServicePublishParams();
        publishParams.setPublishDataset(publishDataset);
        publishParams.setServiceName(serviceName);
        publishParams.setServiceAliasName(datasetDTO.getAliasName());

        // A geographic reference system gets gridUnit 1 and grid id "-1". Any other type gets
        // gridUnit 0 and, when a tiling scheme name is configured, the first server grid with that
        // name, found in the same way as in createVectorRenderIndex.
        if(srsType == SpatialReferenceSystemType.Geographic){
            publishParams.setGridUnit(1);
            publishParams.setGridId("-1");
        }
        else{
            publishParams.setGridUnit(0);
            if(!StringUtil.isEmptyOrWhiteSpace(defaultCoordSchemeProperties.getTilingSchemeName())){
                List<VTileGrid> grids = vTileServerOf(geoServer).getGrids();
                if(grids!=null&&grids.size()>0){
                    for (VTileGrid grid: grids) {
                        if(grid.getName().equals(defaultCoordSchemeProperties.getTilingSchemeName())){
                            publishParams.setGridId(grid.getId());
                            break;
                        }
                    }
                }
            }
        }

        VTileService geoService = (VTileService)geoServer.publishTempService(publishParams);

        //8.返回创建的服务信息
        DatasetRenderDTO datasetRenderInfo = new DatasetRenderDTO();
        datasetRenderInfo.setIsCreate(true);
        datasetRenderInfo.setServerKey(serverSourceDTO.getKey());
        datasetRenderInfo.setServer(geoServer.getUrl());
        datasetRenderInfo.setServiceName(geoService.getId());
        datasetRenderInfo.setServiceType(ServiceType.VectorTileService.getValue());
        datasetRenderInfo.setUrl(geoService.getServiceUrl());
        datasetRenderInfo.setMapServer(geoService.getMapServerUrl());
        datasetRenderInfo.setStyleId(geoService.getStyleId());
        datasetRenderInfo.setServiceCapabilities(geoService.getServiceCapabilities());
        // Bounds are filled only when the detail is a FeatureClassDTO with an extent, which lets
        // the caller zoom to the data.
        if(datasetDTO instanceof FeatureClassDTO){
            FeatureClassDTO featureClassDTO = (FeatureClassDTO)datasetDTO;
            if (featureClassDTO.getExtent()!= null){
                datasetRenderInfo.setXmin(featureClassDTO.getExtent().getXmin());
                datasetRenderInfo.setYmin(featureClassDTO.getExtent().getYmin());
                datasetRenderInfo.setXmax(featureClassDTO.getExtent().getXmax());
                datasetRenderInfo.setYmax(featureClassDTO.getExtent().getYmax());
            }
        }

        return datasetRenderInfo;
    }

    /**
     * Same per-item pattern as the create batches, except that only RuntimeException is caught
     * here.
     */
    @Override
    public List<RenderIndexResultDTO> saveSelectRenderIndex(List<RenderIndexSelectDTO> serviceSelectDTOs) {
        List<RenderIndexResultDTO> resultDTOS = new ArrayList<>();

        for (RenderIndexSelectDTO serviceSelectDTO : serviceSelectDTOs) {
            DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(serviceSelectDTO.getDatasetId());
            RenderIndexResultDTO resultDTO = new RenderIndexResultDTO();
            resultDTO.setDatasetId(serviceSelectDTO.getDatasetId());
            resultDTO.setDatasetName(datasetNameInfo.getName());
            resultDTOS.add(resultDTO);

            try{
                DatasetRenderDTO renderDTO = saveSelectRenderIndex(serviceSelectDTO);
                resultDTO.setRender(renderDTO);
                resultDTO.setSuccess(true);
            }catch (RuntimeException e){
                log.error(e.getMessage(), e);
                resultDTO.setSuccess(false);
                resultDTO.setMessage(e.getMessage());
            }
        }

        return resultDTOS;
    }

    /**
     * Links a dataset to an existing service instead of creating one. The service comes either
     * from a live server, by key and name, or from a service dataset in the catalog when the key
     * is the literal "service". The record is saved with isCreate false, or with the flags copied
     * from the service dataset's own record.
     */
    @Override
    public DatasetRenderDTO saveSelectRenderIndex(RenderIndexSelectDTO serviceSelectDTO) {
        String serverKey = serviceSelectDTO.getServerKey();
        String serviceName = serviceSelectDTO.getServiceName();
        ServiceType serviceType = ServiceType.Unknown;

        //1.查找选择的发布服务，判断服务类型
        if (StringUtil.isNotEmpty(serviceSelectDTO.getServiceId())) {
            DatasetNameInfo serviceNameInfo = DatasetUtil.getDatasetNameInfo(serviceSelectDTO.getServiceId());
            serverKey = serviceNameInfo.getDsKey();
            serviceName = serviceNameInfo.getName();
            serviceType = ServiceType.getByValue(serviceNameInfo.getType());
        }

        String datasetId = serviceSelectDTO.getDatasetId();
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(nameInfo.getType());
        // Feature classes, tables and table views always link to a vector-tile service, whatever
        // type the service id gave. The check before the switch is repeated by its first case.
        if(datasetType == DatasetTypeEnum.FeatureClass)
            serviceType = ServiceType.VectorTileService;
        switch (datasetType) {
            case FeatureClass:
            case Table:
            case TableView:
                serviceType = ServiceType.VectorTileService;
                break;
            case MosaicDataset:
                // For mosaic, datum and model datasets, the record moves to the catalog or geo
                // dataset only when the chosen service is a vector-tile service, matching where
                // createVectorRenderIndex saves it. Other service types are saved under the
                // requested id.
                if(serviceType == ServiceType.VectorTileService){
                    MosaicDatasetDTO mosaicDatasetDTO = (MosaicDatasetDTO) dataSourceService.getDatasetDetail(serviceSelectDTO.getDatasetId());
                    datasetId = mosaicDatasetDTO.getCatalogDatasetId();
                }
                break;
            case DatumDataset:
                if(serviceType == ServiceType.VectorTileService){
                    DatumDatasetDTO datumDatasetDTO = (DatumDatasetDTO) dataSourceService.getDatasetDetail(serviceSelectDTO.getDatasetId());
                    datasetId = datumDatasetDTO.getGeoDatasetId();
                }
                break;
            case ModelDataset:
                if(serviceType == ServiceType.VectorTileService){
                    ModelDatasetDTO modelDatasetDTO = (ModelDatasetDTO) dataSourceService.getDatasetDetail(serviceSelectDTO.getDatasetId());
                    datasetId = modelDatasetDTO.getGeoDatasetId();
                }
                break;
            default:
                break;
        }

        DatasetRenderDTO datasetRenderInfo;

        //2.保存发布服务信息
        if (!serverKey.equals("service")) {
            DataSourceDTO dataSourceDTO = dataSourceService.getDataSourceDetail(serverKey);
            IGeoServer geoServer = geoServerEngineService.getGeoServer(dataSourceDTO);
            IGeoService geoService = geoServer.getService(serviceType, serviceName);
            if (geoService == null) {
                throw new RuntimeException(serviceName + "服务不存在！");
            }

            datasetRenderInfo = new DatasetRenderDTO();
            // isCreate false means deleteDatasetRender will clear this record but will leave the
            // linked service on the server.
            datasetRenderInfo.setIsCreate(false);
            datasetRenderInfo.setServerKey(serverKey);
            datasetRenderInfo.setServer(geoServer.getUrl());
            datasetRenderInfo.setServiceName(serviceName);
            datasetRenderInfo.setServiceType(geoService.getServiceType().getValue());
            datasetRenderInfo.setUrl(geoService.getServiceUrl());

            if (geoService instanceof VTileService) {
                VTileService vTileService = (VTileService) geoService;

                // For a vector-tile service the style comes from the request or, if blank, from
                // the service default. The URL and capabilities are then recomputed for that
                // style, overwriting the URL set above.
                String styleId = serviceSelectDTO.getStyleId();
                if(StringUtil.isEmptyOrWhiteSpace(styleId))
                    styleId = vTileService.getStyleId();

                datasetRenderInfo.setMapServer(vTileService.getMapServerUrl());
                datasetRenderInfo.setStyleId(styleId);
                datasetRenderInfo.setHasLabel(vTileService.getHasLabel());
                datasetRenderInfo.setUrl(vTileService.getServiceUrl(styleId));
                datasetRenderInfo.setServiceCapabilities(vTileService.getServiceCapabilities(styleId));
                if (geoServer instanceof AtlasServer) {
                    datasetRenderInfo.setServer(((AtlasServer) geoServer).getVTileServer().getUrl());
                }
            }
        } else {
            // Catalog service datasets carry their own render record. It is copied property by
            // property into a new DTO, including its isCreate flag, and the service id is added so
            // the link can be traced back.
            DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(serviceSelectDTO.getServiceId());
            if (!(datasetDTO instanceof ServiceDatasetDTO) || datasetDTO.getRender() == null) {
                log.error(serviceSelectDTO.getServiceId());
                throw new RuntimeException("渲染索引服务不正确！");
            }
            datasetRenderInfo = new DatasetRenderDTO();
            BeanUtils.copyProperties(datasetDTO.getRender(), datasetRenderInfo);
            datasetRenderInfo.setServiceId(serviceSelectDTO.getServiceId());
        }

        // Saving replaces any earlier record for this dataset, whether that record was created or
        // linked.
        dataSourceManager.saveDatasetRender(datasetId, datasetRenderInfo);

        return datasetRenderInfo;
    }

    @Override
    public void deleteDatasetRender(String datasetId) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DatasetTypeEnum datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
        // The data source name is read before any datum resolution, so the log names the
        // originally requested source.
        String datasourceName = dataSourceManager.getDataSourceName(datasetNameInfo.getDsKey());

        //地理基础库数据集
        if (datasetType == DatasetTypeEnum.DatumDataset) {
            datasetId = datumDatabaseService.getGeoDatasetId(datasetId);
            datasetNameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
            datasetType = DatasetTypeEnum.getByValue(datasetNameInfo.getType());
        }

        if(datasetType == DatasetTypeEnum.MosaicDataset){
            MosaicDatasetDTO mosaicDatasetDTO = (MosaicDatasetDTO) dataSourceService.getDatasetDetail(datasetId);
            deleteDatasetRender(mosaicDatasetDTO.getCatalogDatasetId());
        }

        DatasetMetaDTO datasetMetaDTO = dataSourceManager.getDatasetMeta(datasetId);
        // Nothing happens when the dataset has no metadata or no render record, which also covers
        // a second delete call.
        if (datasetMetaDTO == null || datasetMetaDTO.getRender() == null)
            return;

        // The record is cleared before the server call, so if deleting the service fails, the
        // error is only logged and the record stays cleared.
        dataSourceManager.saveDatasetRender(datasetId, null);

        try {
            //仅删除本系统创建的服务
            if (Boolean.TRUE.equals(datasetMetaDTO.getRender().getIsCreate())) {
                String serverKey = datasetMetaDTO.getRender().getServerKey();
                String serviceName = datasetMetaDTO.getRender().getServiceName();
                ServiceType serviceType = ServiceType.getByValue(datasetMetaDTO.getRender().getServiceType());

                //删除服务
                DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(serverKey);
                geoServerEngineService.deleteServerService(serverKey, serviceType, serviceName);

                sysLogService.addLog(LogEventIdConstants.Event_Service, String.format("删除%s[%s > %s]渲染索引：%s > %s",
                        datasetType.getDesc(), datasourceName, datasetNameInfo.getName(),
                        dataSourceDTO.getName(), serviceName));
            }
        } catch (Exception e) {
            log.error("删除渲染索引服务失败！" + e.getMessage(), e);
        }
    }

    @Override
    public PublishDataset getPublishDataset(DatasetDTO datasetDTO, ServiceType serviceType) {
        DataSourceDTO dataSourceDTO = datasetDTO.getDataSource();
        PublishDataset publishDataset = new PublishDataset();
        publishDataset.setDatasetName(datasetDTO.getFullName());
        publishDataset.setDbUrl(dataSourceDTO.getUrl());
        publishDataset.setDbUser(dataSourceDTO.getUserName());
        publishDataset.setDbPassword(dataSourceDTO.getPassword());

        DataSourceTypeEnum dataSourceTypeEnum = DataSourceTypeEnum.getByValue(dataSourceDTO.getDataSourceType());
        int dbType;
        //发布矢量服务
        if(serviceType == ServiceType.VectorTileService){
            switch (dataSourceTypeEnum) {
                case OracleSpatial:
                    dbType = VTileDatasourceType.oracle.value;
                    break;
                case PostgreSql:
                case Highgo:
                    dbType = VTileDatasourceType.postgresql.value;
                    break;
                case GaussDB:
                    dbType = VTileDatasourceType.gaussdb.value;
                    break;
                case KingBase:
                    dbType = VTileDatasourceType.kingbase.value;
                    break;
                case HighgoSecurity:
                    dbType = VTileDatasourceType.highgo.value;
                    break;
                case MySql:
                    dbType = VTileDatasourceType.mysql.value;
                    break;
                case MongoDB:
                    dbType = VTileDatasourceType.mongodb.value;
                    break;
                // Shared-folder vector data: the extension, lower-cased, decides. A .shp file gets
                // the shapefile code, its name without extension and its full path as the URL.
                // Otherwise the parent directory must end with .gdb; it becomes the URL and the
                // dataset name is kept. Anything else is rejected.
                case ShareFolder:
                    //2.1 文件服务
                    String ext = FileUtil.getExtension(datasetDTO.getFullName()).toLowerCase();
                    if (ext.equals(".shp")) {
                        dbType = VTileDatasourceType.shapefile.value;
                        publishDataset.setDatasetName(FileUtil.getFileNameWithoutExtension(datasetDTO.getName()));
                        publishDataset.setDbUrl(datasetDTO.getFullName());
                    } else {
                        String parentPath = FileUtil.getDirectoryName(datasetDTO.getFullName());
                        if (parentPath.endsWith(".gdb")) {
                            dbType = VTileDatasourceType.filegdb.value;
                            publishDataset.setDatasetName(datasetDTO.getName());
                            publishDataset.setDbUrl(parentPath);
                        } else {
                            throw new RuntimeException("不支持的数据：" + datasetDTO.getFullName());
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("不支持的数据源类型：" + dataSourceTypeEnum);
            }
        }
        else{
            switch (dataSourceTypeEnum) {
                case OracleSpatial:
                    dbType = IMEDatasourceType.oracle.value;
                    break;
                case PostgreSql:
                case Highgo:
                    dbType = IMEDatasourceType.postgresql.value;
                    break;
                case GaussDB:
                    dbType = IMEDatasourceType.gaussdb.value;
                    break;
                case KingBase:
                    dbType = IMEDatasourceType.kingbase.value;
                    break;
                case HighgoSecurity:
                    dbType = IMEDatasourceType.highgo.value;
                    break;
                case MySql:
                    dbType = IMEDatasourceType.mysql.value;
                    break;
                case MongoDB:
                    dbType = IMEDatasourceType.mongodb.value;
                    break;
                case ShareFolder:
                    //2.2 瓦片服务、模型服务
                    if (dataSourceDTO instanceof TileFileDataSourceDTO) {
                        //瓦片数据源
                        TileFileSourceFormatEnum sourceFormatEnum = TileFileSourceFormatEnum.getByValue(((TileFileDataSourceDTO) dataSourceDTO).getTileSourceFormat());
                        String path = dataSourceDTO.getUrl();
                        switch (sourceFormatEnum) {
                            case ArcGIS:
                                dbType = IMEDatasourceType.arcgisTiles.value;
                                publishDataset.setDbUrl(FileUtil.getDirectoryName(path));
                                publishDataset.setDatasetName(FileUtil.getFileName(path));
                                break;
                            case MbTiles:
                                dbType = IMEDatasourceType.mbTiles.value;
                                publishDataset.setDatasetName(FileUtil.getFileName(path));
                                break;
                            case Tiles3d:
                                dbType = IMEDatasourceType.file3dtiles.value;
                                publishDataset.setDbUrl(FileUtil.getDirectoryName(path));
                                publishDataset.setDatasetName(FileUtil.getFileName(path));
                                break;
                            default:
                                throw new RuntimeException("不支持的数据源类型：" + sourceFormatEnum);
                        }
                    } else if (datasetDTO instanceof TileDatasetDTO) {
                        //瓦片数据集
                        TileType tileType = TileType.getByValue(((TileDatasetDTO) datasetDTO).getTileType());
                        String path = datasetDTO.getFullName();
                        switch (tileType) {
                            case RasterTile:
                                dbType = IMEDatasourceType.arcgisTiles.value;
                                publishDataset.setDbUrl(FileUtil.getDirectoryName(path));
                                publishDataset.setDatasetName(FileUtil.getFileName(path));
                                break;
                            case TerrainTile:
                                dbType = IMEDatasourceType.mbTiles.value;
                                publishDataset.setDbUrl(FileUtil.getDirectoryName(path));
                                publishDataset.setDatasetName(FileUtil.getFileName(path));
                                break;
                            case Model3DTile:
                                dbType = IMEDatasourceType.file3dtiles.value;
                                publishDataset.setDbUrl(FileUtil.getDirectoryName(path));
                                publishDataset.setDatasetName(FileUtil.getFileName(path));
                                break;
                            default:
                                throw new RuntimeException("不支持的瓦片数据类型：" + tileType);
                        }
                    } else {
                        throw new RuntimeException("不支持的数据源类型：" + dataSourceTypeEnum);
                    }
                    break;
                default:
                    throw new RuntimeException("不支持的数据源类型：" + dataSourceTypeEnum);
            }
        }

        // The type code is sent as the decimal string of its integer value.
        publishDataset.setDbType(String.valueOf(dbType));

        return publishDataset;
    }

    /**
     * A default Atlas server always takes precedence over the requested server type. If neither is
     * configured, this throws.
     */
    // A combined server hands on to its vector-tile server; any other server is one itself.
    private static VTileServer vTileServerOf(IGeoServer geoServer) {
        return geoServer instanceof AtlasServer ? ((AtlasServer) geoServer).getVTileServer() : (VTileServer) geoServer;
    }

    /**
     * Every publishing path that lacks a server key calls this, for vector-tile and IME types
     * alike. Once a default Atlas server exists, all of them use it, whatever type was asked for.
     */
    private DataSourceDTO getDefaultGeoServerSource(DataSourceTypeEnum serverSourceType) {
        //1.优先读取默认的Atlas服务器
        DataSourceDTO serverSourceDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.ServiceServer.getValue(),
                DataSourceTypeEnum.AtlasServer.getValue());
        //2.若没有则读取指定类型的默认服务器
        if (serverSourceDTO == null) {
            serverSourceDTO = dataSourceService.getDefaultDataSource(DataStoreTypeEnum.ServiceServer.getValue(), serverSourceType.getValue());
            if (serverSourceDTO == null) {
                throw new RuntimeException("未设置默认服务器");
            }
        }
        return serverSourceDTO;
    }

    /**
     * Tries the name, then appends _1, _2 and so on to the base name until the server reports no
     * service of that type and name. Example: if roads and roads_1 exist, roads_2 is returned.
     * Each attempt makes one getService call.
     */
    private String generateServiceName(IGeoServer geoServer, ServiceType serviceType, String serviceName) {
        String newServiceName = serviceName;
        IGeoService service = geoServer.getService(serviceType, serviceName);
        int idx = 0;
        while (service != null) {
            idx++;
            newServiceName = serviceName + "_" + idx;
            service = geoServer.getService(serviceType, newServiceName);
        }
        return newServiceName;
    }

    /**
     * A physical column name is used as is. Without one, the logical name is upper-cased for
     * OracleSpatial and lower-cased for every other source; for example, RoadName becomes ROADNAME
     * on Oracle and roadname on PostgreSQL.
     */
    private String getPublishFieldName(DataSourceTypeEnum dataSourceType, IField field) {
        if (StringUtil.isEmpty(field.getPhysicalName())) {
            if (dataSourceType == DataSourceTypeEnum.OracleSpatial) {
                return field.getName().toUpperCase();
            } else {
                return field.getName().toLowerCase();
            }
        } else {
            return field.getPhysicalName();
        }
    }
}
