/*
 * Answers queries on application catalog data nodes. Most public methods first resolve the node
 * with getDataNode, which rejects ids of nodes that have no dataset, then pass the node's dataset
 * id to the data source, geodatabase, datum or file service that does the work. Most results pass
 * through unchanged. The exceptions: exportQueryResult writes an Excel file to a folder per
 * export, which downloadQueryResult later finds by id; queryStat regroups statistic rows by field;
 * queryRasterBandValue reads pixel values from a GDAL raster itself. No state is kept between
 * calls apart from the export files on disk.
 */
package com.garralin.adf.dms.catalog.service.impl;

import com.alibaba.excel.EasyExcel;
import com.garralin.adf.dms.catalog.dto.CatalogDataNodeFieldsDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppCatalogNodeDTO;
import com.garralin.adf.dms.catalog.dto.app.AppGeoDataNodeDTO;
import com.garralin.adf.dms.catalog.dto.query.AttributeQueryDTO;
import com.garralin.adf.dms.catalog.dto.query.FeatureFieldQueryResultDTO;
import com.garralin.adf.dms.catalog.dto.query.FeatureQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.IdentifyQueryExtentFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.IdentifyQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.QueryByFieldValueDTO;
import com.garralin.adf.dms.catalog.dto.query.QueryByObjectIdDTO;
import com.garralin.adf.dms.catalog.dto.query.StatQueryFilterDTO;
import com.garralin.adf.dms.catalog.dto.query.StatQuerySingleResultDTO;
import com.garralin.adf.dms.catalog.dto.res.edit.ResDatasetNodeExtendConfig;
import com.garralin.adf.dms.catalog.service.AppCatalogLayerQueryService;
import com.garralin.adf.dms.catalog.service.AppCatalogNodeService;
import com.garralin.adf.dms.catalog.util.DatasetSqlQueryUtil;
import com.garralin.adf.dms.common.config.OutputPathConfig;
import com.garralin.adf.dms.common.util.DownloadUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.filepackage.data.FileDataUnitDTO;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.QueryFilterDTO;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.dto.query.StatQueryResultDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.FileDataService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.raster.IRasterDataset;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.gdal.gdal.Band;
import org.gdal.gdal.Dataset;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.io.WKTReader;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * 图件查询服务：把应用目录数据节点的查询转给节点数据集所在的数据源。
 */
@Service
public class AppCatalogLayerQueryServiceImpl implements AppCatalogLayerQueryService {
    /**
     * Export files land at <output path>/catalog-query/<exportId>/<name>.xlsx. Each export gets
     * its own folder, so a download can find the file from the id alone.
     */
    private static final String EXPORT_DIR = "catalog-query";
    /**
     * The field types that queryDataNodeFields treats as numeric. String, Text and every other
     * type fall outside the set.
     */
    private static final EnumSet<FieldType> NUMBER_TYPES = EnumSet.of(FieldType.Short, FieldType.Int, FieldType.Long,
            FieldType.Float, FieldType.Double, FieldType.Decimal);

    @Resource
    private AppCatalogNodeService appCatalogNodeService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private GeoDatabaseService geoDatabaseService;
    @Resource
    private DatumDatabaseService datumDatabaseService;
    @Resource
    private FileDataService fileDataService;

    @Override
    public DataQueryResult queryData(FeatureQueryFilterDTO queryDTO, AppCatalogNodeDTO nodeDTO) {
        // A nodeDTO that is already a data node is used as given, which saves a lookup. In every
        // other case, including a null nodeDTO, the node is loaded by the id in the query.
        AppCatalogDataNodeDTO node = nodeDTO instanceof AppCatalogDataNodeDTO
                ? (AppCatalogDataNodeDTO) nodeDTO : getDataNode(queryDTO.getNodeId());
        return dataSourceService.queryData(node.getDatasetId(), queryDTO);
    }

    @Override
    public Long queryDataCount(FeatureQueryFilterDTO queryDTO) {
        return dataSourceService.queryDataCount(getDataNode(queryDTO.getNodeId()).getDatasetId(), queryDTO);
    }

    @Override
    public String exportQueryResult(FeatureQueryFilterDTO queryDTO) {
        AppCatalogDataNodeDTO node = getDataNode(queryDTO.getNodeId());
        // The caller's filter is overwritten so that everything comes in one page: the first page,
        // Integer.MAX_VALUE rows, no total count and no geometry, since the spreadsheet holds only
        // attributes.
        queryDTO.setPageIndex(0);
        queryDTO.setRows(Integer.MAX_VALUE);
        queryDTO.setReturnCount(false);
        queryDTO.setReturnGeometry(false);
        DataQueryResult result = dataSourceService.queryData(node.getDatasetId(), queryDTO);
        // Each column header is a one-element list, the form EasyExcel takes for header rows. The
        // alias is used when it has non-blank text; otherwise the field name is used, so a field
        // "name" with a blank alias gets the header "name".
        List<List<String>> head = new ArrayList<>();
        for (ReturnField field : result.getFields()) {
            head.add(Arrays.asList(StringUtil.isEmptyOrWhiteSpace(field.getAliasName()) ? field.getName() : field.getAliasName()));
        }
        List<List<Object>> rows = new ArrayList<>();
        // Cells follow the order of result.getFields(), which keeps them aligned with the headers.
        // An attribute missing from a feature becomes null, which EasyExcel writes as an empty
        // cell.
        for (FeatureResult feature : result.getData()) {
            rows.add(result.getFields().stream().map(f -> feature.getAttributes().get(f.getName())).collect(Collectors.toList()));
        }
        // The id is 32 hex characters, with the dashes removed. It names the export folder and is
        // the only thing the client gets back to request the download.
        String exportId = UUID.randomUUID().toString().replace("-", "");
        // fileName gives both the file name and the sheet name, so a node name containing
        // characters that are illegal in file names still produces a valid path.
        File exportFile = getExportDir(exportId).resolve(fileName(node.getNodeName()) + ".xlsx").toFile();
        exportFile.getParentFile().mkdirs();
        EasyExcel.write(exportFile).head(head).sheet(fileName(node.getNodeName())).doWrite(rows);
        return exportId;
    }

    @Override
    public void downloadQueryResult(String exportId) {
        // listFiles returns null when the folder is missing. That case and an empty folder both
        // fail the assertion. Only the first file is sent, and exportQueryResult writes one file
        // per folder. getExportDir rejects ids that would point outside the export base.
        File[] files = getExportDir(exportId).toFile().listFiles();
        Assert.isTrue(files != null && files.length > 0, "导出结果不存在！");
        DownloadUtil.downloadFile(files[0].getAbsolutePath());
    }

    @Override
    public DataQueryResult queryAttribute(AttributeQueryDTO queryDTO) {
        AppCatalogDataNodeDTO node = getDataNode(queryDTO.getNodeId());
        // The filter is built fresh. Paging is copied only when set, so null values keep the
        // filter's defaults. For geo nodes the node's define query becomes the condition, which
        // limits rows to that subset.
        QueryFilterDTO filter = new QueryFilterDTO();
        if (queryDTO.getPageIndex() != null) {
            filter.setPageIndex(queryDTO.getPageIndex());
        }
        if (queryDTO.getRows() != null) {
            filter.setRows(queryDTO.getRows());
        }
        if (node instanceof AppGeoDataNodeDTO) {
            filter.setCondition(((AppGeoDataNodeDTO) node).getDefineQueryString());
        }
        return dataSourceService.queryData(node.getDatasetId(), filter);
    }

    @Override
    public List<DataQueryResult> identifyQuery(IdentifyQueryFilterDTO queryDTO) {
        Assert.isTrue(StringUtil.isNotEmpty(queryDTO.getNodeIds()), "请设置目录节点！");
        String geometry = queryDTO.getGeometry();
        // The geometry is buffered only when the distance is above 0, a geometry is given, and it
        // parses as a point. For example, a point with distance 5 becomes a polygon that
        // approximates a circle of radius 5 in the geometry's units. Lines and polygons are used
        // as they are.
        if (queryDTO.getPointBufferDistance() != null && queryDTO.getPointBufferDistance() > 0 && StringUtil.isNotEmpty(geometry)) {
            try {
                Geometry geo = new WKTReader().read(geometry);
                if (geo instanceof Point) {
                    geometry = geo.buffer(queryDTO.getPointBufferDistance()).toText();
                }
            } catch (Exception e) {
                throw new RuntimeException("几何过滤条件不正确：" + geometry, e);
            }
        }
        List<DataQueryResult> results = new ArrayList<>();
        // Ids are comma separated and each is trimmed, so "a, b" works. An empty part, as in
        // "a,,b", becomes an empty id, and getDataNode then fails the whole call.
        for (String nodeId : queryDTO.getNodeIds().split(",")) {
            AppCatalogDataNodeDTO node = getDataNode(nodeId.trim());
            // Only an explicit FALSE skips a node; a null canQuery counts as queryable. A skipped
            // node adds no entry, so the positions in results do not line up with the order of the
            // ids.
            if (Boolean.FALSE.equals(node.getCanQuery())) {
                continue;
            }
            // Every node is queried with the same geometry, after any buffering, and its features
            // come back with geometry.
            QueryFilterDTO filter = new QueryFilterDTO();
            filter.setGeometry(geometry);
            filter.setReturnGeometry(true);
            filter.setReturnCount(false);
            if (node instanceof AppGeoDataNodeDTO) {
                filter.setCondition(((AppGeoDataNodeDTO) node).getDefineQueryString());
            }
            results.add(dataSourceService.queryData(node.getDatasetId(), filter));
        }
        return results;
    }

    @Override
    public DataQueryResult queryByObjectId(QueryByObjectIdDTO queryDTO) {
        AppCatalogDataNodeDTO node = getDataNode(queryDTO.getNodeId());
        return geoDatabaseService.queryByObjectId(node.getDatasetId(), queryDTO.getObjectId(), null, false);
    }

    @Override
    public List<FeatureFieldQueryResultDTO> queryByFieldValue(QueryByFieldValueDTO queryDTO) {
        Assert.isTrue(queryDTO.getNodeIds() != null && queryDTO.getNodeIds().size() > 0, "请设置目录节点！");
        Assert.isTrue(StringUtil.isNotEmpty(queryDTO.getFieldValue()), "请设置字段值！");
        // rows caps the total number of matches across all nodes and fields, with a default of
        // 100.
        int rows = queryDTO.getRows() == null ? 100 : queryDTO.getRows();
        boolean fuzzy = Boolean.TRUE.equals(queryDTO.getFuzzy());
        // A fuzzy search wraps the text in SQL wildcards, so "road" becomes "%road%". Otherwise
        // the text is passed for an exact match.
        Object value = fuzzy ? "%" + queryDTO.getFieldValue() + "%" : queryDTO.getFieldValue();
        List<FeatureFieldQueryResultDTO> results = new ArrayList<>();
        for (String nodeId : queryDTO.getNodeIds()) {
            AppCatalogDataNodeDTO node = getDataNode(nodeId);
            List<String> fieldNames = new ArrayList<>();
            // Searches only string and text fields that are shown, where a null display flag
            // counts as shown. When a field list is given, the field must also be named in it; a
            // null list allows every field.
            for (CatalogDataNodeFieldsDTO field : node.getFields() == null ? new ArrayList<CatalogDataNodeFieldsDTO>() : node.getFields()) {
                FieldType type = FieldType.getByValue(field.getFieldType());
                if ((type == FieldType.String || type == FieldType.Text) && !Boolean.FALSE.equals(field.getDisplay())
                        && (queryDTO.getFields() == null || queryDTO.getFields().contains(field.getName()))) {
                    fieldNames.add(field.getName());
                }
            }
            // Runs one query per field, each asking only for the rows still missing: with rows 100
            // and 60 already found, the next query asks for 40. An object that matches on two
            // fields appears once for each field.
            for (String fieldName : fieldNames) {
                // Checked before each query, so no further query is issued once the cap has been
                // reached.
                if (results.size() >= rows) {
                    return results;
                }
                Map<String, Object> fieldValues = new LinkedHashMap<>();
                fieldValues.put(fieldName, value);
                DataQueryResult found = DatasetSqlQueryUtil.query(geoDatabaseService, node.getDatasetId(), fieldValues,
                        fuzzy, rows - results.size(), false);
                for (FeatureResult feature : found.getData()) {
                    FeatureFieldQueryResultDTO item = new FeatureFieldQueryResultDTO();
                    item.setCatalogNodeId(nodeId);
                    item.setCatalogNodeName(node.getNodeName());
                    item.setObjectId(feature.getObjectId());
                    item.setFieldName(fieldName);
                    // The value is stringified for display; a missing attribute stays null.
                    Object fieldValue = feature.getAttributes().get(fieldName);
                    item.setFieldValue(fieldValue == null ? null : fieldValue.toString());
                    results.add(item);
                }
            }
        }
        return results;
    }

    /**
     * Fields of the node that are shown; with onlyNumber only the numeric ones.
     */
    @Override
    public List<CatalogDataNodeFieldsDTO> queryDataNodeFields(String nodeId, Boolean onlyNumber) {
        AppCatalogDataNodeDTO node = getDataNode(nodeId);
        List<CatalogDataNodeFieldsDTO> fields = node.getFields() == null ? new ArrayList<>() : node.getFields();
        // A null display flag counts as shown. With onlyNumber null or false, every shown field is
        // returned.
        return fields.stream().filter(f -> !Boolean.FALSE.equals(f.getDisplay()))
                .filter(f -> !Boolean.TRUE.equals(onlyNumber) || NUMBER_TYPES.contains(FieldType.getByValue(f.getFieldType())))
                .collect(Collectors.toList());
    }

    /**
     * Keyed by statistic field; each entry is one group (group values joined by ",") with its value.
     */
    @Override
    public Map<String, List<StatQuerySingleResultDTO>> queryStat(StatQueryFilterDTO queryDTO) {
        Map<String, List<StatQuerySingleResultDTO>> result = new LinkedHashMap<>();
        for (StatQueryResultDTO item : queryStatMulti(queryDTO)) {
            // The group label joins the group values in the map's iteration order: groups A and B
            // give "A,B", and a result with no groups gives "". Each statistic field then gets one
            // entry per group, and the LinkedHashMap keeps the fields in the order they were first
            // seen.
            String group = item.getGroups() == null ? "" : String.join(",", item.getGroups().values());
            for (Map.Entry<String, Double> value : item.getValues().entrySet()) {
                StatQuerySingleResultDTO single = new StatQuerySingleResultDTO();
                single.setGroup(group);
                single.setValue(value.getValue());
                result.computeIfAbsent(value.getKey(), k -> new ArrayList<>()).add(single);
            }
        }
        return result;
    }

    @Override
    public List<StatQueryResultDTO> queryStatMulti(StatQueryFilterDTO queryDTO) {
        AppCatalogDataNodeDTO node = getDataNode(queryDTO.getNodeId());
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(node.getDatasetId());
        // The catalog filter is copied field by field into the datasource class of the same simple
        // name. The statistic then goes straight to the geodatabase, using the data source key and
        // dataset name parsed from the dataset id.
        com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO filter = new com.garralin.adf.dms.datasource.dto.query.StatQueryFilterDTO();
        filter.setFields(queryDTO.getFields());
        filter.setGroupBy(queryDTO.getGroupBy());
        filter.setStatMethod(queryDTO.getStatMethod());
        filter.setPrecision(queryDTO.getPrecision());
        filter.setCondition(queryDTO.getCondition());
        filter.setGeometry(queryDTO.getGeometry());
        filter.setRelation(queryDTO.getRelation());
        return geoDatabaseService.queryDataStatistics(nameInfo.getDsKey(), nameInfo.getName(), filter);
    }

    @Override
    public List<Object> queryDataFieldUniqValues(String nodeId, String field, Integer returnItemCount) {
        QueryFilterDTO filter = new QueryFilterDTO();
        // The requested field is set as the filter's only field, and returnItemCount is passed
        // through unchanged.
        filter.setFields(field);
        return dataSourceService.queryDataFieldUniqValues(getDataNode(nodeId).getDatasetId(), filter, returnItemCount);
    }

    /**
     * Values of every band at the point of the filter geometry, for raster datasets.
     */
    @Override
    public Map<String, Object> queryRasterBandValue(IdentifyQueryExtentFilterDTO extentFilterDTO) {
        AppCatalogDataNodeDTO node = getDataNode(extentFilterDTO.getNodeId());
        // Fails for any node whose dataset type is not the raster type, including a node with a
        // null type.
        Assert.isTrue(Integer.valueOf(DatasetTypeEnum.RasterDataset.getValue()).equals(node.getDatasetType()), "只支持查询栅格数据集");
        Point point;
        try {
            // The centroid of any geometry is used, so a polygon queries the pixel under its
            // centre.
            point = new WKTReader().read(extentFilterDTO.getGeometry()).getCentroid();
        } catch (Exception e) {
            throw new RuntimeException("几何过滤条件不正确：" + extentFilterDTO.getGeometry(), e);
        }
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(node.getDatasetId());
        IRasterDataset rasterDataset = GeoDatabaseUtil.openRasterDataset(dataSourceService.getDataSourceDetail(nameInfo.getDsKey()), nameInfo.getName());
        Assert.notNull(rasterDataset, "栅格数据打开失败！");
        try {
            Dataset raster = rasterDataset.getRaster();
            double[] transform = raster.GetGeoTransform();
            // Maps the point to a pixel from the GDAL geotransform's origin and pixel size,
            // entries 0, 1, 3 and 5; the rotation entries 2 and 4 are not used. Example: origin
            // (100, 500) and pixel size 10 and -10. The point (125, 472) gives x = floor(25/10) =
            // 2 and y = floor(-28/-10) = 2.
            int x = (int) Math.floor((point.getX() - transform[0]) / transform[1]);
            int y = (int) Math.floor((point.getY() - transform[3]) / transform[5]);
            Map<String, Object> attributes = new LinkedHashMap<>();
            // A point outside the raster returns an empty map instead of an error.
            if (x < 0 || y < 0 || x >= raster.getRasterXSize() || y >= raster.getRasterYSize()) {
                return attributes;
            }
            // GDAL numbers bands from 1. Each band's single pixel is read into a double, whatever
            // the band's pixel type, and stored as "band1", "band2" and so on.
            for (int i = 1; i <= raster.getRasterCount(); i++) {
                Band band = raster.GetRasterBand(i);
                double[] value = new double[1];
                band.ReadRaster(x, y, 1, 1, value);
                attributes.put("band" + i, value[0]);
            }
            return attributes;
        } finally {
            // The raster is closed on every path, including the early return for a point outside
            // it and any failure while reading.
            rasterDataset.closeRaster();
        }
    }

    @Override
    public FileDataUnitDTO getDatumDataCatalog(QueryByObjectIdDTO queryByObjectIdDTO) {
        AppCatalogDataNodeDTO node = getDataNode(queryByObjectIdDTO.getNodeId());
        return datumDatabaseService.getDatasetFileData(node.getDatasetId(), queryByObjectIdDTO.getObjectId());
    }

    @Override
    public Boolean fileDataUnitDownloadCheck(String nodeId, String objectId, String fileLocation) {
        // Like the download and view methods below, this first resolves the object to the data id
        // of its root file unit.
        return fileDataService.fileDataUnitDownloadCheck(getFileDataId(nodeId, objectId), fileLocation);
    }

    @Override
    public void downloadFileDataUnit(String nodeId, String objectId, String fileLocation) {
        fileDataService.downloadFileDataUnit(getFileDataId(nodeId, objectId), fileLocation);
    }

    @Override
    public void viewFileDataUnit(String nodeId, String objectId, String fileLocation,
                                 HttpServletRequest request, HttpServletResponse response) {
        fileDataService.viewFileDataUnit(getFileDataId(nodeId, objectId), fileLocation, request, response);
    }

    /**
     * Rows of the node's related attribute dataset whose target field equals the value.
     */
    @Override
    public DataQueryResult queryExtendAttribute(String nodeId, String extendConfigId, String fieldValue, Integer rowCount, Boolean returnGeometry) {
        AppCatalogDataNodeDTO node = getDataNode(nodeId);
        ResDatasetNodeExtendConfig config = node.getExtendConfig();
        // Allowed only when the node's extension is enabled and extendConfigId equals the
        // configured attribute dataset id. Any other id fails, even one that names a real dataset.
        Assert.isTrue(config != null && Boolean.TRUE.equals(config.getEnable())
                && StringUtil.equals(config.getAttributeDatasetId(), extendConfigId), "扩展属性配置不存在！");
        Map<String, Object> fieldValues = new LinkedHashMap<>();
        fieldValues.put(config.getAttributeTargetField(), fieldValue);
        // Exact-match lookup on the target field, which returns 1 row by default and includes
        // geometry only when returnGeometry is TRUE.
        return DatasetSqlQueryUtil.query(geoDatabaseService, config.getAttributeDatasetId(), fieldValues, false,
                rowCount == null ? 1 : rowCount, Boolean.TRUE.equals(returnGeometry));
    }

    private AppCatalogDataNodeDTO getDataNode(String nodeId) {
        // The shared gate for every node lookup in this class: a null or empty id fails here.
        Assert.isTrue(StringUtil.isNotEmpty(nodeId), "请设置目录节点！");
        AppCatalogNodeDTO node = appCatalogNodeService.getNodeDetail(nodeId);
        // A folder or other non-data node fails here, and so does a data node with no dataset id,
        // so callers can always use getDatasetId().
        Assert.isTrue(node instanceof AppCatalogDataNodeDTO && StringUtil.isNotEmpty(((AppCatalogDataNodeDTO) node).getDatasetId()),
                "目录节点不是数据节点！");
        return (AppCatalogDataNodeDTO) node;
    }

    private String getFileDataId(String nodeId, String objectId) {
        // Fails when the object has no file data unit. Otherwise the root unit's data id is what
        // the file service works with.
        FileDataUnitDTO root = datumDatabaseService.getDatasetFileData(getDataNode(nodeId).getDatasetId(), objectId);
        Assert.notNull(root, "数据包不存在！");
        return root.getDataId();
    }

    private Path getExportDir(String exportId) {
        // Both paths are normalized before the check. An id like "../x" resolves outside base and
        // is rejected. An empty id or "." normalizes to base itself and is rejected too.
        Path base = OutputPathConfig.getOutputPath().resolve(EXPORT_DIR).normalize();
        Path dir = base.resolve(exportId).normalize();
        Assert.isTrue(dir.startsWith(base) && !dir.equals(base), "导出结果标识无效！");
        return dir;
    }

    private String fileName(String name) {
        // A blank name falls back to the fixed default name. Characters that are illegal in
        // Windows file names become "_", so "a/b:c" becomes "a_b_c".
        return StringUtil.isEmptyOrWhiteSpace(name) ? "查询结果" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }
}
