/*
 * Converts geodatabase datasets into the service's transfer objects and back, and opens datasets
 * by type. getSimpleDatasetDTO and getGeoDatasetDTO switch on the dataset's runtime type, cast it
 * to the matching interface, fill the type-specific fields, and recurse into the children of group
 * and feature datasets. They then set the common id, name and type fields. getGeoDatasetDetail
 * builds on getGeoDatasetDTO and adds field lists. Ids come from getGeoDatasetId, and the
 * envelope, spatial-reference and type-enum converters serve all of these builders. The class
 * keeps no state beyond its logger.
 */
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.dto.SpatialRefDTO;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.GroupDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.MosaicDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableViewDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IEnvelope;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureDataset;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IGroupDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All members are static and share nothing mutable, so callers can invoke them in any order and
 * from any thread without setup.
 */
public class GeoDatasetUtil {
    private static final Logger log = LoggerFactory.getLogger(GeoDatasetUtil.class);

    /**
     * Builds the dataset id from the data source key, the mapped DatasetTypeEnum and a rebuilt
     * full name. The rebuilt name keeps only the text before the first dot of getFullName and
     * joins the plain name to it.
     */
    public static String getGeoDatasetId(String dsKey, IGeoDataset dataset) {
        //获取原始的数据集名称（双系统）
        int idx = dataset.getFullName().indexOf(".");
        // Example: full name "GIS.ROADS" with name "ROADS" gives "GIS.ROADS", and "A.B.C" with
        // name "C" gives "A.C". A full name with no dot, or with a dot at index 0, is used
        // unchanged because idx is then -1 or 0.
        String oldFullName = idx > 0 ? dataset.getFullName().substring(0, idx) + "." + dataset.getName() : dataset.getFullName();
        return DatasetUtil.getDatasetId(dsKey, GeoDatasetUtil.convertDatasetType(dataset.getType()), oldFullName);
    }

    /**
     * Picks the workspace opener that matches the requested type, so the returned object can be
     * cast to that type's interface.
     */
    public static IGeoDataset openDataset(IFeatureWorkspace workspace, GeoDatasetType datasetType, String name) {
        switch (datasetType) {
            case GroupDataset:
                return workspace.openGroupDataset(name);
            case FeatureDataset:
                return workspace.openFeatureDataset(name);
            case FeatureClass:
                return workspace.openFeatureClass(name);
            case Table:
                return workspace.openTable(name);
            case TableView:
                return workspace.openTableView(name);
            case MosaicDataset:
                return workspace.openMosaicDataset(name);
            // Any other type, Unknown included, goes to the generic opener, whose concrete return
            // type is decided by the workspace.
            default:
                //按照数据集打开
                return workspace.openGeoDataset(name);
        }
    }

    /**
     * Shortcut that always includes child datasets in the result.
     */
    public static SimpleDatasetDTO getSimpleDatasetDTO(String dsKey, IGeoDataset dataset) {
        return getSimpleDatasetDTO(dsKey, dataset, true);
    }

    /**
     * Lightweight variant. It carries only id, names, type and feature type, and includes children
     * only when containSubsets is true.
     */
    public static SimpleDatasetDTO getSimpleDatasetDTO(String dsKey, IGeoDataset dataset, boolean containSubsets) {
        try {
            SimpleDatasetDTO datasetDTO;
            //子类填充数据集字段
            switch (dataset.getType()) {
                case GroupDataset:
                    IGroupDataset groupDataset = (IGroupDataset) dataset;
                    datasetDTO = new SimpleDatasetDTO();
                    if (containSubsets) {
                        List<SimpleDatasetDTO> subDatasetDTOs = new ArrayList<>();
                        for (IGeoDataset subset : groupDataset.getSubsets()) {
                            // Each child goes through the two-argument overload, which passes
                            // true. Below the first level, children are therefore always included
                            // whatever containSubsets was.
                            subDatasetDTOs.add(getSimpleDatasetDTO(dsKey, subset));
                        }
                        datasetDTO.setSubsets(subDatasetDTOs);
                    }
                    break;
                case FeatureDataset:
                    IFeatureDataset featureDataset = (IFeatureDataset) dataset;
                    datasetDTO = new SimpleDatasetDTO();
                    if (containSubsets) {
                        List<SimpleDatasetDTO> subDatasetDTOs = new ArrayList<>();
                        for (IGeoDataset subset : featureDataset.getSubsets()) {
                            subDatasetDTOs.add(getSimpleDatasetDTO(dsKey, subset));
                        }
                        datasetDTO.setSubsets(subDatasetDTOs);
                    }
                    break;
                case FeatureClass:
                    IFeatureClass featureClass = (IFeatureClass) dataset;
                    datasetDTO = new SimpleDatasetDTO();
                    // Feature classes always report their feature type. Table views report it only
                    // when its numeric value is greater than Unknown's, and otherwise leave it
                    // unset.
                    datasetDTO.setFeatureType(featureClass.getFeatureType().getValue());
                    break;
                case TableView:
                    ITableView tableView = (ITableView) dataset;
                    datasetDTO = new SimpleDatasetDTO();
                    if (tableView.getFeatureType().getValue() > FeatureType.Unknown.getValue())
                        datasetDTO.setFeatureType(tableView.getFeatureType().getValue());
                    break;
                default:
                    datasetDTO = new SimpleDatasetDTO();
                    break;
            }
            // These common fields are set after the switch on every branch's object, so new types
            // only need their specific fields inside the switch.
            datasetDTO.setId(getGeoDatasetId(dsKey, dataset));
            datasetDTO.setName(dataset.getName());
            datasetDTO.setFullName(dataset.getFullName());
            datasetDTO.setAliasName(dataset.getAliasName());
            DatasetTypeEnum datasetType = convertDatasetType(dataset.getType());
            datasetDTO.setType(datasetType.getValue());
            datasetDTO.setTypeDesc(datasetType.getDesc());
            return datasetDTO;
        } catch (Exception e) {
            log.error("数据集{}转换异常：", dataset.getName(), e);
            return null;
        }
    }

    /**
     * Full variant. Each type gets its own DTO subclass with extent, spatial reference, key field
     * names and raster properties as applicable. Group and feature datasets always recurse into
     * their children with this same method.
     */
    public static DatasetDTO getGeoDatasetDTO(String dsKey, IGeoDataset dataset) {
        try {
            DatasetDTO datasetDTO;
            //子类填充数据集字段
            switch (dataset.getType()) {
                case GroupDataset:
                    IGroupDataset groupDataset = (IGroupDataset) dataset;
                    GroupDatasetDTO groupDatasetDTO = new GroupDatasetDTO();
                    List<DatasetDTO> subDatasetDTOs = new ArrayList<>();
                    for (IGeoDataset subset : groupDataset.getSubsets()) {
                        subDatasetDTOs.add(getGeoDatasetDTO(dsKey, subset));
                    }
                    groupDatasetDTO.setSubsets(subDatasetDTOs);
                    datasetDTO = groupDatasetDTO;
                    break;
                case FeatureDataset:
                    IFeatureDataset featureDataset = (IFeatureDataset) dataset;
                    FeatureDatasetDTO featureDatasetDTO = new FeatureDatasetDTO();
                    // Only the spatial reference is taken for a feature dataset. Its extent is
                    // left unset here.
                    featureDatasetDTO.setSpatialRef(GeoDatasetUtil.toSpatialRefDTO(featureDataset.getSpatialReferenceSystem()));
                    List<DatasetDTO> subDatasetDTOs2 = new ArrayList<>();
                    for (IGeoDataset subset : featureDataset.getSubsets()) {
                        subDatasetDTOs2.add(getGeoDatasetDTO(dsKey, subset));
                    }
                    featureDatasetDTO.setSubsets(subDatasetDTOs2);
                    datasetDTO = featureDatasetDTO;
                    break;
                case FeatureClass:
                    IFeatureClass featureClass = (IFeatureClass) dataset;
                    FeatureClassDTO featureClassDTO = new FeatureClassDTO();
                    featureClassDTO.setFeatureType(featureClass.getFeatureType().getValue());
                    // toExtentDTO and toSpatialRefDTO return null for a missing or empty source,
                    // so these properties may stay null on the DTO.
                    featureClassDTO.setExtent(toExtentDTO(featureClass.getExtent()));
                    featureClassDTO.setSpatialRef(toSpatialRefDTO(featureClass.getSpatialReferenceSystem()));
                    featureClassDTO.setOidField(featureClass.getOidFieldName());
                    featureClassDTO.setShapeField(featureClass.getShapeFieldName());
                    // The parent id is set only when a parent feature dataset name exists. That
                    // name gets the same schema prefix as this class's full name, so it matches
                    // the ids made by getGeoDatasetId. Example: full name "GIS.ROADS" with parent
                    // "TRANSPORT" gives parent full name "GIS.TRANSPORT", typed as FeatureDataset.
                    if (StringUtil.isNotEmpty(featureClass.getParentDatasetName())) {
                        String parentFullName = featureClass.getParentDatasetName();
                        //获取原始的数据集全称（双系统）
                        int index = dataset.getFullName().indexOf(".");
                        if (index > 0) {
                            String schema = dataset.getFullName().substring(0, index);
                            parentFullName = schema + "." + featureClass.getParentDatasetName();
                        }
                        featureClassDTO.setParentId(DatasetUtil.getDatasetId(dsKey, DatasetTypeEnum.FeatureDataset,
                                parentFullName));
                    }
                    datasetDTO = featureClassDTO;
                    break;
                case Table:
                    ITable table = (ITable) dataset;
                    TableDatasetDTO tableDatasetDTO = new TableDatasetDTO();
                    tableDatasetDTO.setOidField(table.getOidFieldName());
                    datasetDTO = tableDatasetDTO;
                    break;
                case TableView:
                    ITableView tableView = (ITableView) dataset;
                    TableViewDTO tableViewDTO = new TableViewDTO();
                    if (tableView.getFeatureType().getValue() > FeatureType.Unknown.getValue())
                        tableViewDTO.setFeatureType(tableView.getFeatureType().getValue());
                    datasetDTO = tableViewDTO;
                    break;
                case MosaicDataset:
                    IMosaicDataset mosaicDataset = (IMosaicDataset) dataset;
                    MosaicDatasetDTO mosaicDatasetDTO = new MosaicDatasetDTO();
                    mosaicDatasetDTO.setSpatialRef(toSpatialRefDTO(mosaicDataset.getSpatialReferenceSystem()));
                    mosaicDatasetDTO.setExtent(toExtentDTO(mosaicDataset.getExtent()));
                    // Raster info is optional. Without it, band count, pixel type and invalid
                    // value stay unset.
                    if (mosaicDataset.getRasterInfo() != null) {
                        mosaicDatasetDTO.setBandCount(mosaicDataset.getRasterInfo().getBandCount());
                        mosaicDatasetDTO.setPixelDataType(mosaicDataset.getRasterInfo().getPixelDataType().getValue());
                        // Only the first element of the invalid-value array is stored as the
                        // single invalid value.
                        mosaicDatasetDTO.setInvalidValue(mosaicDataset.getRasterInfo().getInvalidValue()[0]);
                    }
                    datasetDTO = mosaicDatasetDTO;
                    break;
                default:
                    datasetDTO = new DatasetDTO();
                    break;
            }
            // Unlike the simple variant, the full DTO also records which data source it came from.
            datasetDTO.setDsKey(dsKey);
            datasetDTO.setId(getGeoDatasetId(dsKey, dataset));
            datasetDTO.setName(dataset.getName());
            datasetDTO.setFullName(dataset.getFullName());
            datasetDTO.setAliasName(dataset.getAliasName());
            DatasetTypeEnum datasetType = convertDatasetType(dataset.getType());
            datasetDTO.setType(datasetType.getValue());
            datasetDTO.setTypeDesc(datasetType.getDesc());
            return datasetDTO;
        } catch (Exception e) {
            log.error("数据集{}转换异常：", dataset.getName(), e);
            return null;
        }
    }

    /**
     * Adds field lists to the DTO from getGeoDatasetDTO and turns its null result into a
     * RuntimeException, so the caller never receives null. Errors while reading or converting
     * fields are not caught here and propagate unchanged.
     */
    public static DatasetDTO getGeoDatasetDetail(DataSourceDTO dataSourceDTO, IGeoDataset dataset) {
        DatasetDTO datasetDTO = null;
        String dsKey = dataSourceDTO.getKey();
        switch (dataset.getType()) {
            case GroupDataset:
                IGroupDataset groupDataset = (IGroupDataset) dataset;
                datasetDTO = getGeoDatasetDTO(dsKey, groupDataset);
                break;
            case FeatureDataset:
                IFeatureDataset featureDataset = (IFeatureDataset) dataset;
                datasetDTO = getGeoDatasetDTO(dsKey, featureDataset);
                break;
            case FeatureClass:
                IFeatureClass featureClass = (IFeatureClass) dataset;
                IFields fields = featureClass.getFields();
                // Fields are converted before the DTO is built. The cast below assumes
                // getGeoDatasetDTO returned the FeatureClassDTO subclass for this type.
                List<FieldDTO> fieldDTOS = ListUtil.convertAll(fields.toArray(), FieldUtil::convertField);
                datasetDTO = getGeoDatasetDTO(dsKey, featureClass);
                if (datasetDTO == null) throw new RuntimeException("[" + dataset.getName() + "]" + "数据集读取失败");
                ((FeatureClassDTO) datasetDTO).setFields(fieldDTOS);
                break;
            case Table:
                ITable table = (ITable) dataset;
                IFields tFields = table.getFields();
                List<FieldDTO> tFieldDTOS = ListUtil.convertAll(tFields.toArray(), FieldUtil::convertField);
                datasetDTO = getGeoDatasetDTO(dsKey, table);
                if (datasetDTO == null) throw new RuntimeException("[" + dataset.getName() + "]" + "数据集读取失败");
                ((TableDatasetDTO) datasetDTO).setFields(tFieldDTOS);
                break;
            case TableView:
                ITableView tableView = (ITableView) dataset;
                IFields tFields2;
                List<FieldDTO> tFieldDTOS2 = null;
                // A table view gets field definitions only when the object also implements ITable.
                // Otherwise its fields stay null while the definition SQL is still set.
                if (tableView instanceof ITable) {
                    tFields2 = ((ITable) tableView).getFields();
                    tFieldDTOS2 = ListUtil.convertAll(tFields2.toArray(), FieldUtil::convertField);
                }
                datasetDTO = getGeoDatasetDTO(dsKey, tableView);
                if (datasetDTO == null) throw new RuntimeException("[" + dataset.getName() + "]" + "数据集读取失败");
                ((TableViewDTO) datasetDTO).setDefinitionSql(tableView.getDefinitionSql());
                ((TableViewDTO) datasetDTO).setFields(tFieldDTOS2);
                break;
            case MosaicDataset:
                IMosaicDataset mosaicDataset = (IMosaicDataset) dataset;
                datasetDTO = getGeoDatasetDTO(dsKey, mosaicDataset);
                if (datasetDTO == null) throw new RuntimeException("[" + dataset.getName() + "]" + "数据集读取失败");
                // For mosaic datasets the fields come from the catalog table, not from the mosaic
                // dataset itself.
                IFields fields3 = mosaicDataset.getCatalog().getFields();
                List<FieldDTO> fieldDTOS3 = ListUtil.convertAll(fields3.toArray(), FieldUtil::convertField);
                ((MosaicDatasetDTO) datasetDTO).setFields(fieldDTOS3);
            default:
                break;
        }
        // Types without a case here, Unknown included, leave datasetDTO null and end up in this
        // exception.
        if (datasetDTO == null) throw new RuntimeException("[" + dataset.getName() + "]" + "数据集读取失败");
        return datasetDTO;
    }

    /**
     * Returns null for a null or empty envelope, so callers treat a missing extent and an empty
     * one the same way.
     */
    public static ExtentDTO toExtentDTO(IEnvelope envelope) {
        if (envelope == null || envelope.isEmpty()) return null;
        ExtentDTO extentDTO = new ExtentDTO();
        extentDTO.setXmin(envelope.getXMin());
        extentDTO.setYmin(envelope.getYMin());
        extentDTO.setXmax(envelope.getXMax());
        extentDTO.setYmax(envelope.getYMax());
        // Z bounds are copied only when zmin <= zmax. When zmin > zmax the DTO's Z fields stay
        // unset, which toEnvelope later reads as having no Z range.
        if (envelope.getZMin() <= envelope.getZMax()) {
            extentDTO.setZmin(envelope.getZMin());
            extentDTO.setZmax(envelope.getZMax());
        }
        return extentDTO;
    }

    /**
     * Inverse of toExtentDTO. All four X/Y bounds are required, and if any is null the result is
     * null rather than a partial envelope.
     */
    public static IEnvelope toEnvelope(ExtentDTO extentDTO) {
        if (extentDTO == null) return null;
        if (extentDTO.getXmin() == null || extentDTO.getXmax() == null
                || extentDTO.getYmin() == null || extentDTO.getYmax() == null) {
            return null;
        }
        IEnvelope envelope = GeometryFunc.createEnvelope(extentDTO.getXmin(), extentDTO.getYmin(),
                extentDTO.getXmax(), extentDTO.getYmax());
        // Z is applied only when both bounds are present. A single Z bound is ignored.
        if (extentDTO.getZmin() != null && extentDTO.getZmax() != null) {
            envelope.setZMin(extentDTO.getZmin());
            envelope.setZMax(extentDTO.getZmax());
        }
        return envelope;
    }

    /**
     * Copies SRID, WKT, name and type one-to-one, and maps null to null.
     */
    public static SpatialRefDTO toSpatialRefDTO(ISpatialReferenceSystem spatialReferenceSystem) {
        if (spatialReferenceSystem == null) return null;
        SpatialRefDTO spatialRefDTO = new SpatialRefDTO();
        spatialRefDTO.setSrid(spatialReferenceSystem.getSrid());
        spatialRefDTO.setWkt(spatialReferenceSystem.getWkt());
        spatialRefDTO.setName(spatialReferenceSystem.getName());
        spatialRefDTO.setType(spatialReferenceSystem.getType());
        return spatialRefDTO;
    }

    /**
     * Maps the geodatabase type to the service enum. Every type without a case becomes Unknown, so
     * the result is never null for a non-null argument.
     */
    public static DatasetTypeEnum convertDatasetType(GeoDatasetType geoDatasetType) {
        switch (geoDatasetType) {
            case GroupDataset:
                return DatasetTypeEnum.GroupDataset;
            case FeatureDataset:
                return DatasetTypeEnum.FeatureDataset;
            case FeatureClass:
                return DatasetTypeEnum.FeatureClass;
            case Table:
                return DatasetTypeEnum.Table;
            case TableView:
                return DatasetTypeEnum.TableView;
            case MosaicDataset:
                return DatasetTypeEnum.MosaicDataset;
            default:
                return DatasetTypeEnum.Unknown;
        }
    }

    /**
     * Reverse mapping with the same six types, so those six survive a round trip through both
     * methods, and everything else maps to Unknown.
     */
    public static GeoDatasetType convertDatasetType(DatasetTypeEnum datasetTypeEnum) {
        switch (datasetTypeEnum) {
            case GroupDataset:
                return GeoDatasetType.GroupDataset;
            case FeatureDataset:
                return GeoDatasetType.FeatureDataset;
            case FeatureClass:
                return GeoDatasetType.FeatureClass;
            case MosaicDataset:
                return GeoDatasetType.MosaicDataset;
            case Table:
                return GeoDatasetType.Table;
            case TableView:
                return GeoDatasetType.TableView;
            default:
                return GeoDatasetType.Unknown;
        }
    }
}
