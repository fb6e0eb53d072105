/*
 * Bridges the Atlas GIS toolkit and this module's DTOs. convertAtlasFeatureClass reads the fields,
 * spatial reference, envelope and geometry type of a SimpleFeatureType into an
 * AtlasFeatureClassDTO, using the one given name for name, alias and full name. inputData passes a
 * source and a target location, with their formats, to the toolkit's data-line task on a private
 * single-thread pool.
 */
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.atlas.AtlasFeatureClassDTO;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.atlas.gis.toolkit.meta.api.AtlasDataLineApi;
import com.garralin.atlas.gis.toolkit.meta.api.AtlasGisToolkitApi;
import com.garralin.atlas.gis.toolkit.meta.bean.FeatureField;
import com.garralin.atlas.gis.toolkit.meta.bean.ProgressTracker;
import com.garralin.atlas.gis.toolkit.meta.bean.SpatialRef;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.locationtech.jts.geom.Envelope;
import org.opengis.feature.simple.SimpleFeatureType;
import org.springframework.beans.BeanUtils;

public class AtlasDataSourceUtil {
    public static AtlasFeatureClassDTO convertAtlasFeatureClass(String featureClassName, SimpleFeatureType simpleFeatureType) {
        // These three toolkit reads are not guarded, so an exception from any of them propagates,
        // unlike the geometry-type read below.
        FeatureField[] fields = AtlasGisToolkitApi.getFeatureFields(simpleFeatureType);
        SpatialRef spatialRef = AtlasGisToolkitApi.getCoordinateReferenceSystem(simpleFeatureType);
        Envelope envelope = AtlasGisToolkitApi.getEnvelope(simpleFeatureType);
        AtlasFeatureClassDTO featureClassDTO = new AtlasFeatureClassDTO();
        featureClassDTO.setName(featureClassName);
        featureClassDTO.setAliasName(featureClassName);
        featureClassDTO.setFullName(featureClassName);
        featureClassDTO.setType(DatasetTypeEnum.FeatureClass.getValue());
        try {

            // 添加设置FeatureType
            Byte geoType = AtlasGisToolkitApi.getGeometryType(simpleFeatureType);
            // The geometry code is shifted right by two bits, so bytes 0–3 give Point, 4–7
            // Polyline and 8–11 Polygon; for example 5 >> 2 = 1 gives Polyline, while 12 or any
            // negative value falls to Unknown.
            if (geoType.byteValue() >> 2 == 0) {
                // 点
                featureClassDTO.setFeatureType(FeatureType.Point.getValue());
            } else if (geoType.byteValue() >> 2 == 1) {
                // 线
                featureClassDTO.setFeatureType(FeatureType.Polyline.getValue());
            } else if (geoType.byteValue() >> 2 == 2) {
                // 面
                featureClassDTO.setFeatureType(FeatureType.Polygon.getValue());
            } else {
                // 未知类型
                featureClassDTO.setFeatureType(FeatureType.Unknown.getValue());
            }
        } catch (Exception e) {
            // A null geometry type, whose byteValue call throws, or any failure in the toolkit
            // call leaves the feature type as Unknown instead of aborting the conversion.
            featureClassDTO.setFeatureType(FeatureType.Unknown.getValue());
        }
        SpatialRefDTO spatialRefDTO = new SpatialRefDTO();
        if (spatialRef != null) {
            // Spring's copyProperties carries only properties whose names match between SpatialRef
            // and SpatialRefDTO; with no spatial reference the DTO's value stays unset.
            BeanUtils.copyProperties(spatialRef, spatialRefDTO);
            featureClassDTO.setSpatialRef(spatialRefDTO);
        }
        if (envelope != null) {
            ExtentDTO extentDTO = new ExtentDTO();
            extentDTO.setXmin(envelope.getMinX());
            extentDTO.setYmin(envelope.getMinY());
            extentDTO.setXmax(envelope.getMaxX());
            extentDTO.setYmax(envelope.getMaxY());
            featureClassDTO.setExtent(extentDTO);
        }
        List<FieldDTO> fieldDTOS = new ArrayList<>();
        for (FeatureField featureField : fields) {
            FieldDTO fieldDTO = new FieldDTO();
            // Each FeatureField is copied by property into a new FieldDTO, keeping the toolkit's
            // field order.
            BeanUtils.copyProperties(featureField, fieldDTO);
            fieldDTOS.add(fieldDTO);
        }
        featureClassDTO.setFields(fieldDTOS);
        // The shape field is the local name of the feature type's geometry descriptor.
        featureClassDTO.setShapeField(simpleFeatureType.getGeometryDescriptor().getLocalName());
        return featureClassDTO;
    }

    public static void inputData(String inputFeatureClassUrl, String inputDataFormat, String outputFeatureClassUrl, String outputDataFormat, Boolean overwrite){
        ProgressTracker progressTracker=new ProgressTracker();
        // A one-thread pool is created on each call; shutting it down in finally releases it
        // whether the task returns or throws, though shutdown itself does not wait for queued
        // work.
        ExecutorService executorService= Executors.newFixedThreadPool(1);
        try {
            AtlasDataLineApi.runDataLineTask(inputDataFormat,inputFeatureClassUrl,null,outputDataFormat,outputFeatureClassUrl,null,executorService,progressTracker);
        } finally {
            executorService.shutdown();
        }
    }
}
