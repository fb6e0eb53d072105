/*
 * Creates mosaic datasets in a geodatabase, edits them and computes their statistics. Each public
 * method resolves the data source, opens a feature workspace, asserts that it opened, works on the
 * mosaic dataset, writes a system log entry and closes the workspace in a finally block. Ids of
 * existing datasets are split into a data source key and a dataset name with DatasetUtil. Creation
 * also saves the data phase and publishes a DatasetCreateEvent. An edit that changes the no-data
 * value refreshes the cache of a linked render index service.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.MosaicDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.renderindex.DatasetRenderDTO;
import com.garralin.adf.dms.datasource.event.DatasetCreateEvent;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.service.MosaicDatasetService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.field.Fields;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.geosrv.IGeoServer;
import com.garralin.adf.gis.geosrv.IGeoService;
import com.garralin.adf.gis.geosrv.ServiceType;
import com.garralin.adf.gis.raster.info.PixelDataType;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class MosaicDatasetServiceImpl implements MosaicDatasetService {
    private static final Logger log = LoggerFactory.getLogger(MosaicDatasetServiceImpl.class);
    @Resource
    private DataSourceManager dataSourceManager;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private SysLogService sysLogService;
    @Resource
    private GeoServerEngineService geoServerEngineService;
    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;


    @Override
    public String createMosaicDataset(MosaicDatasetCreateDTO mosaicDatasetCreateDTO) {
        String dsKey = mosaicDatasetCreateDTO.getDsKey();
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(dsKey);
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        // Spring's Assert.notNull throws IllegalArgumentException with this message when the
        // workspace could not be opened; the try block starts only after it, so close is never
        // called on null.
        Assert.notNull(featureWorkspace, "数据源连接失败！");

        try {
            String newDatasetName = mosaicDatasetCreateDTO.getName();
            // A non-blank schema is prefixed with a dot; for example schema "public" and name
            // "dem" give "public.dem". A blank schema keeps the bare name.
            if (!StringUtil.isEmptyOrWhiteSpace(mosaicDatasetCreateDTO.getSchemaName())) {
                newDatasetName = mosaicDatasetCreateDTO.getSchemaName() + "." + mosaicDatasetCreateDTO.getName();
            }
            // A name that already exists is rejected before anything is created.
            if (featureWorkspace.datasetExist(newDatasetName)) {
                throw new RuntimeException(newDatasetName + " 已存在！");
            }

            IFields exFields = null;
            // Extra fields are built only for a non-empty list; a null or empty list passes null
            // to the workspace.
            if (mosaicDatasetCreateDTO.getFields() != null && mosaicDatasetCreateDTO.getFields().size() > 0) {
                exFields = new Fields();
                for (FieldDTO fieldDTO : mosaicDatasetCreateDTO.getFields()) {
                    // When field names repeat, only the first field with that name is added.
                    if (!exFields.contains(fieldDTO.getName())) {
                        exFields.addField(FieldUtil.convertField(fieldDTO));
                    }
                }
            }
            ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(mosaicDatasetCreateDTO.getSrid());

            // A missing band count is passed as -1 and a missing pixel type as Unknown.
            int bandCount = mosaicDatasetCreateDTO.getBandCount() == null ? -1 : mosaicDatasetCreateDTO.getBandCount();
            PixelDataType pixelDataType = mosaicDatasetCreateDTO.getPixelDataType() == null ? PixelDataType.Unknown : PixelDataType.getByValue(mosaicDatasetCreateDTO.getPixelDataType());

            IMosaicDataset mosaicDataset = featureWorkspace.createMosaicDataset(newDatasetName, exFields, spatialReferenceSystem, bandCount, pixelDataType);
            if (mosaicDataset == null) {
                throw new RuntimeException("镶嵌数据集创建失败");
            }
            // Spatial indexes are built on both the catalog and boundary feature classes right
            // after creation.
            mosaicDataset.getCatalog().createSpatialIndex();
            mosaicDataset.getBoundary().createSpatialIndex();
            // The alias is applied only when it is given and differs from the name.
            if (StringUtil.isNotEmpty(mosaicDatasetCreateDTO.getAliasName()) && !mosaicDatasetCreateDTO.getName().equals(mosaicDatasetCreateDTO.getAliasName())) {
                mosaicDataset.alterAliasName(mosaicDatasetCreateDTO.getAliasName());
            }
            // A null or zero invalid value defines no no-data value, so 0 cannot be set as no-data
            // at creation.
            if (mosaicDatasetCreateDTO.getInvalidValue() != null && mosaicDatasetCreateDTO.getInvalidValue() != 0) {
                mosaicDataset.defineNoDataValue(mosaicDatasetCreateDTO.getInvalidValue());
            }
            // The returned id is derived from the data source key and the new dataset; the phase
            // record, the event and the return value all use it.
            String datasetId = GeoDatasetUtil.getGeoDatasetId(dsKey, mosaicDataset);
            if (StringUtil.isNotEmpty(mosaicDatasetCreateDTO.getDataPhase())) {
                dataSourceManager.saveDatasetDataPhase(datasetId, mosaicDatasetCreateDTO.getDataPhase());
            }
            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("创建%s：%s > %s", mosaicDataset.getType().getDesc(), dataSourceDTO.getName(), mosaicDataset.getFullName()));
            // The event is published only after creation, indexing and logging have succeeded.
            applicationEventPublisher.publishEvent(new DatasetCreateEvent(this, datasetId));
            return datasetId;
        } finally {
            // The workspace is closed on every path, including thrown exceptions.
            featureWorkspace.close();
        }
    }

    @Override
    public void updateMosaicDataset(MosaicDatasetEditDTO mosaicDatasetEditDTO) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(mosaicDatasetEditDTO.getId());
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace, "数据源连接失败！");
        try {
            IMosaicDataset mosaicDataset = featureWorkspace.openMosaicDataset(datasetNameInfo.getName());
            Assert.notNull(mosaicDataset, datasetNameInfo.getName() + " 打开失败");
            if (!StringUtil.equals(mosaicDataset.getAliasName(), mosaicDatasetEditDTO.getAliasName())) {
                mosaicDataset.alterAliasName(mosaicDatasetEditDTO.getAliasName());
            }
            //分期
            dataSourceManager.saveDatasetDataPhase(mosaicDatasetEditDTO.getId(), mosaicDatasetEditDTO.getDataPhase());
            // Compares the requested no-data value with the first band's current value using
            // Double.compare; for example, 0.0 against -9999.0 differs, so the value is redefined
            // and the render cache reloaded. An equal value skips both steps.
            if (mosaicDatasetEditDTO.getInvalidValue() != null && Double.compare(mosaicDatasetEditDTO.getInvalidValue(), mosaicDataset.getRasterInfo().getInvalidValue()[0]) != 0) {
                mosaicDataset.defineNoDataValue(mosaicDatasetEditDTO.getInvalidValue());
                reloadRenderIndexCache(mosaicDatasetEditDTO.getId());
            }
            // A null envelope from the converter leaves the extent unchanged.
            IEnvelope envelope = GeoDatasetUtil.toEnvelope(mosaicDatasetEditDTO.getExtent());
            if (envelope != null) {
                mosaicDataset.changeExtent(envelope);
            }

            IFeatureClass catFeatureClass = mosaicDataset.getCatalog();
            // Fields are applied to the catalog feature class whenever the list is non-null,
            // including an empty list.
            if (mosaicDatasetEditDTO.getFields() != null) {
                geoDatabaseService.updateDatasetFields(catFeatureClass, mosaicDatasetEditDTO.getFields(), dataSourceDTO);
            }
            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("修改%s：%s > %s", mosaicDataset.getType().getDesc(), dataSourceDTO.getName(), mosaicDataset.getFullName()));
        } finally {
            featureWorkspace.close();
        }
    }

    @Override
    public void calculateStatisticValue(String id) {
        // Resolves the workspace the same way as updateMosaicDataset before computing statistics
        // on the whole mosaic dataset.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(datasetNameInfo.getDsKey());
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        Assert.notNull(featureWorkspace, "数据源连接失败！");
        try {
            IMosaicDataset mosaicDataset = featureWorkspace.openMosaicDataset(datasetNameInfo.getName());
            Assert.notNull(mosaicDataset, datasetNameInfo.getName() + " 打开失败");
            mosaicDataset.calculateStatisticInfo(true);

            sysLogService.addLog(LogEventIdConstants.Event_GeoDataset, String.format("%s：%s > %s 计算统计值", mosaicDataset.getType().getDesc(), dataSourceDTO.getName(), mosaicDataset.getFullName()));
        } finally {
            featureWorkspace.close();
        }
    }

    //如果数据集有渲染索引服务，重新创建该服务的缓存
    private void reloadRenderIndexCache(String datasetId) {
        // Failures here are only logged, so a cache refresh problem never fails the edit that
        // triggered it.
        try {
            DatasetRenderDTO datasetRenderDTO = dataSourceManager.getDatasetRender(datasetId);
            // A dataset with no render record needs no refresh.
            if (datasetRenderDTO == null) {
                return;
            }
            // Without a server key there is no service to refresh.
            if (!StringUtil.isEmptyOrWhiteSpace(datasetRenderDTO.getServerKey())) {
                DataSourceDTO serverSourceDTO = dataSourceManager.getDataSourceDetail(datasetRenderDTO.getServerKey());
                IGeoServer geoServer = geoServerEngineService.getGeoServer(serverSourceDTO);
                // Looks up the service by the stored service type value and service name on the
                // server resolved from that key.
                IGeoService geoService = geoServer.getService(ServiceType.getByValue(datasetRenderDTO.getServiceType()), datasetRenderDTO.getServiceName());
                if (geoService != null) {
                    geoServer.reCreateCache(geoService);
                } else {
                    // A render record whose service no longer exists is logged rather than thrown.
                    log.error(datasetRenderDTO.getServiceName() + "渲染索引不存在");
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

}
