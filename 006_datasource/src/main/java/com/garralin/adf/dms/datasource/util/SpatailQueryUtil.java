/*
 * Runs paged attribute and spatial queries against geodatabase datasets and turns each returned
 * row into a FeatureResult collected in a DataQueryResult. queryGeoDataset fills defaults into the
 * request DTO in place, then dispatches by dataset type to queryFeatureClass or queryTable. Both
 * build a SpatialQueryFilter through buildQueryFilter and buildFilter, which union the WKT filter
 * geometries, reproject them into the dataset's reference system and add the where and order-by
 * clauses. They then choose the columns to fetch with getFilterFields, optionally count, and walk
 * a cursor, converting rows with convertRow and attaching clipped or reprojected WKT and extents.
 * The default-filling step must run before the query methods, because they unbox the DTO's Boolean
 * fields and multiply its paging numbers.
 */
package com.garralin.adf.dms.datasource.util;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.FilterDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterBasicDTO;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IMosaicDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IFeature;
import com.garralin.adf.gis.geodb.cursor.IFeatureCursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.filter.SpatialQueryFilter;
import com.garralin.adf.gis.geodb.filter.SpatialRelationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stateless static helpers; the only shared member is the logger.
 */
public class SpatailQueryUtil {
    private static final Logger log = LoggerFactory.getLogger(SpatailQueryUtil.class);

    /**
     * A mosaic dataset is queried through its catalog feature class, and a table view is queried
     * as a plain table; any other dataset type throws a RuntimeException naming the type.
     */
    public static DataQueryResult queryGeoDataset(IGeoDataset geoDataset, QueryFilterDTO queryFilterDTO) {
        DataQueryResult result = null;
        // Mutates the caller's DTO so that paging and Boolean flags are never null by the time the
        // query methods read them.
        initDefaultQueryFilter(queryFilterDTO);
        switch (geoDataset.getType()) {
            case FeatureClass:
                IFeatureClass featureClass = (IFeatureClass)geoDataset;
                result = queryFeatureClass(featureClass, queryFilterDTO);
                break;
            case Table:
                ITable table = (ITable)geoDataset;
                result = queryTable(table, queryFilterDTO);
                break;
            case MosaicDataset:
                IMosaicDataset mosaicDataset = (IMosaicDataset)geoDataset;
                result = queryFeatureClass(mosaicDataset.getCatalog(),  queryFilterDTO);
                // The catalog query reports the catalog's own name, so it is replaced with the
                // mosaic dataset's name and alias.
                result.setName(mosaicDataset.getName());
                result.setAliasName(mosaicDataset.getAliasName());
                break;
            case TableView:
                ITableView tableView = (ITableView)geoDataset;
                result = queryTable((ITable) tableView, queryFilterDTO);
                break;
            default:
                throw new RuntimeException("不支持查询的数据集类型："+geoDataset.getType());
        }

        return result;
    }

    /**
     * Expects a DTO already passed through initDefaultQueryFilter; a null flag or null paging
     * value would fail on unboxing.
     */
    public static DataQueryResult queryFeatureClass(IFeatureClass featureClass, QueryFilterDTO filterDTO) {
        SpatialQueryFilter queryFilter = buildQueryFilter(filterDTO, featureClass);
        //设置起始位置
        queryFilter.setOffset(filterDTO.getPageIndex() * filterDTO.getRows());
        queryFilter.setLimit(filterDTO.getRows());

        List<String> selectFields = new ArrayList<>();
        List<ReturnField> attFields = new ArrayList<>();
        // Fills selectFields with column names for the database request and attFields with the
        // non-shape fields reported back to the caller.
        getFilterFields((ITable) featureClass, featureClass.getShapeFieldName(),
                filterDTO.getReturnGeometry(), filterDTO.getReturnExtent(), filterDTO.getFields(),
                selectFields, attFields);

        // The fetched columns become one comma-separated list, e.g. "NAME","SHAPE" when both have
        // physical names.
        queryFilter.setSubFields(StringUtil.join(",", selectFields));

        DataQueryResult queryResult = new DataQueryResult();
        queryResult.setName(featureClass.getName());
        queryResult.setAliasName(featureClass.getAliasName());
        queryResult.setData(new ArrayList<>());
        queryResult.setFields(attFields);

        if (filterDTO.getReturnCount()) {
            // Total is filled only on request; otherwise it stays at DataQueryResult's default.
            queryResult.setTotal(featureClass.featureCount(queryFilter));
        }

        IFeatureCursor featureCursor = featureClass.searchFeature(queryFilter);
        try {
            IFeature feature = featureCursor.nextFeature();
            while(feature!=null){
                FeatureResult featureResult = convertRow(feature, attFields);

                IGeometry geo = feature.getGeometry();
                if (geo != null) {
                    // Clipping to the filter geometry can leave an empty intersection that comes
                    // back as null, which is why geo is checked again below.
                    if (filterDTO.getCutGeometry() && queryFilter.getGeometry()!=null) {
                        geo = geo.intersection(queryFilter.getGeometry());
                    }

                    if (geo != null) {
                        if (filterDTO.getReturnGeometry()) {
                            if (filterDTO.getReturnGeometrySrid() != null) {
                                // Reprojection happens only when a target SRID is requested and
                                // differs from the class's reference system; it lives inside the
                                // returnGeometry branch.
                                ISpatialReferenceSystem targetSrs = SpatialReferenceSystemFunc.createSpatialReference(filterDTO.getReturnGeometrySrid());
                                if (!SpatialReferenceSystemFunc.equals(targetSrs, featureClass.getSpatialReferenceSystem())) {
                                    geo.project(featureClass.getSpatialReferenceSystem(), targetSrs);
                                }
                            }

                            featureResult.setGeometry(geo.toWkt());
                        }

                        // The extent follows clipping and, when geometry is returned,
                        // reprojection; with returnGeometry false and returnExtent true the
                        // envelope stays in the dataset's own reference system.
                        if (filterDTO.getReturnExtent()) {
                            featureResult.setExtent(GeoDatasetUtil.toExtentDTO(geo.getEnvelope()));
                        }
                    }
                }

                queryResult.getData().add(featureResult);
                // Each feature is released before advancing; the finally block releases the cursor
                // even if conversion or projection throws.
                feature.release();
                feature = featureCursor.nextFeature();
            }
        } finally {
            if (featureCursor != null) {
                featureCursor.release();
            }
        }

        return queryResult;
    }

    /**
     * Same flow as queryFeatureClass, but a plain table has no declared shape field, so it is
     * found by field type, and views may supply ids from a "vid" column.
     */
    public static DataQueryResult queryTable(ITable table, QueryFilterDTO filterDTO) {
        SpatialQueryFilter queryFilter = buildQueryFilter(filterDTO, table);
        //设置起始位置
        queryFilter.setOffset(filterDTO.getPageIndex() * filterDTO.getRows());
        queryFilter.setLimit(filterDTO.getRows());

        String shapeFieldName = null;
        // The first field of type Shape is used; a table without one never returns geometry or
        // extent.
        for(IField fld : table.getFields()) {
            if (fld.getFieldType() == FieldType.Shape) {
                shapeFieldName = fld.getName();
                break;
            }
        }

        String oidFieldName = table.getOidFieldName();
        // A view with no OID field falls back to a column literally named "vid" when that column
        // exists.
        if(oidFieldName == null && table.getType() == GeoDatasetType.TableView) {
            IField fld = table.getFields().findField("vid");
            if(fld != null) {
                oidFieldName = "vid";
            }
        }

        List<String> selectFields = new ArrayList<>();
        List<ReturnField> attFields = new ArrayList<>();
        getFilterFields(table, shapeFieldName,
                filterDTO.getReturnGeometry(), filterDTO.getReturnExtent(), filterDTO.getFields(),
                selectFields, attFields);

        queryFilter.setSubFields(StringUtil.join(",", selectFields));

        DataQueryResult queryResult = new DataQueryResult();
        queryResult.setName(table.getName());
        queryResult.setAliasName(table.getAliasName());
        queryResult.setData(new ArrayList<>());
        queryResult.setFields(attFields);

        if (filterDTO.getReturnCount()) {
            queryResult.setTotal(table.count(queryFilter));
        }

        ICursor cursor = table.searchRow(queryFilter);
        try {
            IRow row = cursor.nextRow();
            while(row!=null) {
                FeatureResult featureResult = convertRow(row, attFields);

                // The shape value is read only when geometry or extent is wanted; a non-geometry
                // value (for example null) leaves the result without geometry.
                if ((filterDTO.getReturnGeometry() || filterDTO.getReturnExtent()) && shapeFieldName != null) {
                    Object value = row.getValue(shapeFieldName);
                    if (value instanceof IGeometry) {
                        IGeometry geo = (IGeometry) value;
                        if (filterDTO.getCutGeometry() && queryFilter.getGeometry() != null) {
                            geo = geo.intersection(queryFilter.getGeometry());
                        }

                        if (geo != null) {
                            if (filterDTO.getReturnGeometry()) {
                                IField geometryField = table.getFields().findField(shapeFieldName);

                                // The source reference system comes from the shape field's
                                // definition; if that field isn't a GeometryField, no reprojection
                                // is attempted.
                                if (filterDTO.getReturnGeometrySrid() != null && geometryField instanceof GeometryField) {
                                    ISpatialReferenceSystem targetSrs = SpatialReferenceSystemFunc.createSpatialReference(filterDTO.getReturnGeometrySrid());
                                    ISpatialReferenceSystem sourceSrs = ((GeometryField) geometryField).getSpatialReferenceSystem();
                                    if (!SpatialReferenceSystemFunc.equals(targetSrs, sourceSrs)) {
                                        geo.project(sourceSrs, targetSrs);
                                    }
                                }

                                featureResult.setGeometry(geo.toWkt());
                            }

                            if (filterDTO.getReturnExtent()) {
                                featureResult.setExtent(GeoDatasetUtil.toExtentDTO(geo.getEnvelope()));
                            }
                        }
                    }
                }

                //如果是视图
                if(featureResult.getObjectId() == null
                        && table.getType() == GeoDatasetType.TableView
                        && oidFieldName != null){
                    // For a view whose rows give no object id, the oid or "vid" column value
                    // becomes both objectId and name, matching what convertRow does with real
                    // object ids.
                    featureResult.setObjectId(row.getValue(oidFieldName));
                    featureResult.setName(row.getValue(oidFieldName));
                }

                queryResult.getData().add(featureResult);
                // Rows are released one by one, and the cursor in the finally block, as in
                // queryFeatureClass.
                row.release();
                row = cursor.nextRow();
            }
        } finally {
            if (cursor != null) {
                cursor.release();
            }
        }

        return queryResult;
    }

    /**
     * The object id is used as both id and name; attribute values are keyed by the ReturnField
     * names, so only fields in attFields appear in the map.
     */
    public static FeatureResult convertRow(IRow row, List<ReturnField> attFields) {
        FeatureResult featureResult = new FeatureResult();
        featureResult.setObjectId(row.getObjectId());
        featureResult.setName(row.getObjectId());

        Map<String, Object> attMap = new HashMap<>();
        for(ReturnField fld : attFields) {
            Object value = row.getValue(fld.getName());
            // A geometry-valued column that isn't the main shape field, e.g. a second geometry
            // column, is sent as WKT text instead of a geometry object.
            if(value instanceof IGeometry) {
                attMap.put(fld.getName(), ((IGeometry)value).toWkt());
            } else {
                attMap.put(fld.getName(), value);
            }
        }

        featureResult.setAttributes(attMap);

        return featureResult;
    }

    /**
     * Normalises paging and flags: pageIndex null or -1 becomes 0, rows null becomes 10, rows
     * 80000 is capped to 50000 with a warning, and rows 0 stays 0; each null Boolean becomes
     * false.
     */
    public static void initDefaultQueryFilter(QueryFilterDTO queryFilterDTO) {
        if(queryFilterDTO.getPageIndex() == null || queryFilterDTO.getPageIndex() < 0) {
            queryFilterDTO.setPageIndex(0);
        }

        if(queryFilterDTO.getRows() == null || queryFilterDTO.getRows() < 0) {
            queryFilterDTO.setRows(10);
        }

        if(queryFilterDTO.getRows() > 50000) {
            log.warn("查询结果条件设置不能超过50000条");
            queryFilterDTO.setRows(50000);
        }

        if(queryFilterDTO.getReturnCount() == null) {
            queryFilterDTO.setReturnCount(false);
        }

        if(queryFilterDTO.getReturnGeometry() == null) {
            queryFilterDTO.setReturnGeometry(false);
        }

        if(queryFilterDTO.getReturnExtent() == null) {
            queryFilterDTO.setReturnExtent(false);
        }

        if(queryFilterDTO.getCutGeometry() == null) {
            queryFilterDTO.setCutGeometry(false);
        }
    }

    /**
     * Appends to the two caller-owned lists without clearing them: selectFields gets database
     * column names, attFields gets descriptors for attributes returned to the caller.
     */
    public static void getFilterFields(ITable geoTable, String shapeField,
                                       Boolean returnGeometry,Boolean returnExtent, String filterFields,
                                       List<String> selectFields, List<ReturnField> attFields) {
        // A null, empty or "*" field list means all fields of the table.
        if (filterFields == null || filterFields.isEmpty() || "*".equals(filterFields)) {
            for (IField fld : geoTable.getFields()) {
                // Shape-type columns are fetched only when geometry or an extent is requested.
                if(!returnGeometry && !returnExtent && fld.getFieldType() == FieldType.Shape) {
                    continue;
                }

                selectFields.add(getFieldDDLName(fld));
                // The named shape field is fetched but kept out of the attribute list
                // (case-insensitive match); other Shape-type columns are still listed as
                // attributes.
                if (!fld.getName().equalsIgnoreCase(shapeField)) {
                    attFields.add(new ReturnField(fld.getName(), fld.getAliasName(), fld.getFieldType().getValue()));
                }
            }
        } else {
            // Explicit comma-separated list; any name not found in the table aborts the query with
            // a RuntimeException naming the dataset and the field.
            List<String> strFields = StringUtil.split(filterFields, ",", String::toString);
            boolean containsIdField = false;
            boolean containsShapeField = false;
            String oidFieldName = geoTable.getOidFieldName();

            if(oidFieldName == null && geoTable.getType() == GeoDatasetType.TableView) {
                IField fld = geoTable.getFields().findField("vid");
                if(fld != null) {
                    oidFieldName = "vid";
                }
            }
            for (String strFld : strFields) {
                IField fld = geoTable.getFields().findField(strFld);
                if (fld != null) {
                    if(!returnGeometry && !returnExtent && fld.getFieldType() == FieldType.Shape) {
                        continue;
                    }
                    selectFields.add(getFieldDDLName(fld));
                    // Records whether the id and shape fields were asked for, so the steps below
                    // only add what is missing.
                    if (fld.getName().equalsIgnoreCase(oidFieldName)) {
                        containsIdField = true;
                    }
                    if (fld.getName().equalsIgnoreCase(shapeField)) {
                        containsShapeField = true;
                    } else {
                        attFields.add(new ReturnField(fld.getName(), fld.getAliasName(), fld.getFieldType().getValue()));
                    }
                } else {
                    throw new RuntimeException(String.format("[%s]数据集不存在字段[%s]",geoTable.getName(),strFld));
                }
            }

            // Ensures the id column is fetched even if not listed. Example: fields "NAME" with
            // returnGeometry on a class whose OID is OBJECTID and shape is SHAPE fetches NAME,
            // OBJECTID, SHAPE, but attFields holds only NAME.
            if (!containsIdField && StringUtil.isNotEmpty(oidFieldName)) {
                IField fld = geoTable.getFields().findField(oidFieldName);
                if (fld != null) {
                    selectFields.add(getFieldDDLName(fld));
                }
            }

            // The shape column is appended only when geometry or extent output needs it and was
            // not already requested.
            if (!containsShapeField && (returnGeometry || returnExtent) && shapeField != null) {
                IField fld = geoTable.getFields().findField(shapeField);
                if (fld != null) {
                    selectFields.add(getFieldDDLName(fld));
                }
            }
        }
    }

    /**
     * Returns null for a null DTO; otherwise it adds an " order by" postfix to the filter from
     * buildFilter.
     */
    public static SpatialQueryFilter buildQueryFilter(QueryFilterBasicDTO filterDTO, IGeoDataset geoTable) {
        if(filterDTO == null) {
            return null;
        }

        SpatialQueryFilter queryFilter = buildFilter(filterDTO, geoTable);
        if(queryFilter != null
                && !StringUtil.isEmptyOrWhiteSpace(filterDTO.getOrderBy())) {
            String postfixClause = " order by ";
            // An order-by matching a table field is rewritten to its quoted physical name;
            // anything else, such as "NAME desc", is passed through verbatim because it won't
            // match a field.
            if(geoTable instanceof ITable){
                IField fld = ((ITable) geoTable).getFields().findField(filterDTO.getOrderBy());
                if(fld != null) {
                    postfixClause += getFieldDDLName(fld);
                } else {
                    postfixClause += filterDTO.getOrderBy();
                }
            } else {
                postfixClause += filterDTO.getOrderBy();
            }

            queryFilter.setPostfixClause(postfixClause);
        }

        return queryFilter;
    }

    /**
     * Copies the where clause and relation; when a filter geometry exists it is reprojected from
     * the request SRID into the dataset's reference system and the spatial relation array is set.
     */
    public static SpatialQueryFilter buildFilter(FilterDTO filterDTO, IGeoDataset geoDataset) {
        if(filterDTO == null) {
            return null;
        }

        SpatialQueryFilter queryFilter = new SpatialQueryFilter();
        IGeometry queryGeometry = getFilterGeometry(filterDTO);
        queryFilter.setGeometry(queryGeometry);
        queryFilter.setSpatialRel(filterDTO.getRelation());
        queryFilter.setWhereClause(filterDTO.getCondition());

        if(queryGeometry != null) {
            // Stays Unknown when the dataset is neither a feature class nor a table, or the table
            // has no geometry field.
            FeatureType featureType = FeatureType.Unknown;
            if(geoDataset instanceof IFeatureClass) {
                IFeatureClass featureClass = (IFeatureClass) geoDataset;
                featureType = featureClass.getFeatureType();
                if(filterDTO.getGeometrySrid() != null && featureClass.getSpatialReferenceSystem() != null) {
                    ISpatialReferenceSystem sourceSrs = SpatialReferenceSystemFunc.createSpatialReference(filterDTO.getGeometrySrid());
                    if(!SpatialReferenceSystemFunc.equals(sourceSrs, featureClass.getSpatialReferenceSystem())) {
                        queryGeometry.project(sourceSrs, featureClass.getSpatialReferenceSystem());
                    }
                }
            } else if (geoDataset instanceof ITable){
                // first geometry field of the table
                IField fld = null;
                // Here a geometry field is recognised by its GeometryField class, and its name is
                // set as the filter's geometry field.
                for (IField field : ((ITable) geoDataset).getFields()) {
                    if (field instanceof GeometryField) {
                        fld = field;
                        break;
                    }
                }
                if(fld != null) {
                    featureType = FeatureType.getByGeometryType(((GeometryField) fld).getGeometryType());
                    queryFilter.setGeometryField(fld.getName());

                    GeometryField geometryField = (GeometryField) fld;
                    if (filterDTO.getGeometrySrid() != null && geometryField.getSpatialReferenceSystem() != null) {
                        ISpatialReferenceSystem sourceSrs = SpatialReferenceSystemFunc.createSpatialReference(filterDTO.getGeometrySrid());
                        if (!SpatialReferenceSystemFunc.equals(sourceSrs, geometryField.getSpatialReferenceSystem())) {
                            queryGeometry.project(sourceSrs, geometryField.getSpatialReferenceSystem());
                        }
                    }
                }
            }

            // Wraps the single requested relation; it is skipped entirely when there is no filter
            // geometry.
            queryFilter.setSpatialRels(getSpatialRelationships(filterDTO.getRelation(), queryGeometry, featureType));
        }

        return queryFilter;
    }

    /**
     * A non-empty geometryList takes precedence over the single geometry string; with neither, the
     * result is null and no spatial filter applies.
     */
    public static IGeometry getFilterGeometry(FilterDTO filterDTO) {
        IGeometry queryGeometry = null;
        if(filterDTO.getGeometryList() != null && filterDTO.getGeometryList().size() > 0) {
            IGeometry unionGeo = null;
            for(String geoWkt : filterDTO.getGeometryList()) {
                // Every WKT must parse; one invalid entry is logged and aborts the query, and
                // valid ones are unioned into one geometry.
                IGeometry geo = GeometryFunc.createGeometry(geoWkt);
                if(geo != null) {
                    if(unionGeo!=null) {
                        unionGeo = unionGeo.union(geo);
                    } else {
                        unionGeo = geo;
                    }
                } else {
                    log.error(geoWkt);
                    throw new RuntimeException("无效的几何过滤条件");
                }
            }
            if(unionGeo!=null) {
                queryGeometry = unionGeo;
            } else {
                throw new RuntimeException("范围合并错误");
            }
        } else if(!StringUtil.isEmptyOrWhiteSpace(filterDTO.getGeometry())) {
            // A blank single geometry string is ignored; a non-blank one that fails to parse is
            // logged and throws.
            queryGeometry = GeometryFunc.createGeometry(filterDTO.getGeometry());
            if(queryGeometry == null) {
                log.error(filterDTO.getGeometry());
                throw new RuntimeException("无效的几何过滤条件");
            }
        }

        return queryGeometry;
    }

    /**
     * Returns null without a query geometry; otherwise a one-element array holding the requested
     * relation.
     */
    public static SpatialRelationType[] getSpatialRelationships(SpatialRelationType querySpatialRel, IGeometry queryGeometry, FeatureType targetFeatureType) {
        if(queryGeometry == null) {
            return null;
        }

        return new SpatialRelationType[]{querySpatialRel};
    }

    /**
     * Prefers the physical column name wrapped in double quotes, e.g. physical road_name gives
     * "road_name"; without one, the logical field name is used unquoted.
     */
    private static String getFieldDDLName(IField field) {
        if(field.getPhysicalName() != null && !field.getPhysicalName().isEmpty()) {
            return "\""+field.getPhysicalName()+"\"";
        }
        return field.getName();
    }
}
