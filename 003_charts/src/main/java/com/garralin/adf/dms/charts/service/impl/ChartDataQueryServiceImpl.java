/*
 * Serves chart data for a statistical indicator. It loads the indicator, requires it to be of the
 * indicator type and enabled, then picks a source by data type: a dataset table, a precomputed
 * statistics table named by the indicator's schedule, or the indicator's own SQL on its data
 * source. It builds a select whose where clause getQueryCondition assembles from the indicator's
 * raw filter and the request's time, district, geometry and field filters, with values bound to
 * positional placeholders. Rows come back as ordered maps keyed by field alias.
 * queryChartDataUseCache fronts queryChartData with a short-lived cache, and queryChartDataFields
 * lists the same aliases from metadata.
 */
package com.garralin.adf.dms.charts.service.impl;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;
import com.garralin.adf.dms.charts.dto.ChartDataQueryParam;
import com.garralin.adf.dms.charts.dto.StatDataTypeEnum;
import com.garralin.adf.dms.charts.dto.StatIndicatorDTO;
import com.garralin.adf.dms.charts.dto.StatScheduleDTO;
import com.garralin.adf.dms.charts.service.ChartDataQueryService;
import com.garralin.adf.dms.charts.service.StatIndicatorService;
import com.garralin.adf.dms.common.dto.FieldDTO;
import com.garralin.adf.dms.common.sql.SQLQueryExpressionParser;
import com.garralin.adf.dms.common.sql.SQLQueryWhereClause;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.dataset.DatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.FeatureClassDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableDatasetDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TableViewDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.service.DataSourceService;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.FieldUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.JdbcWorkspace;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * @Description: 图表指标数据查询实现类
 */
@Service
public class ChartDataQueryServiceImpl implements ChartDataQueryService {
    private static final Logger log = LoggerFactory.getLogger(ChartDataQueryServiceImpl.class);
    @Resource
    private StatIndicatorService indicatorService;
    @Resource
    private DataSourceService dataSourceService;
    @Resource
    private GeoDatabaseService geoDatabaseService;

    /**
     * Maps the JSON form of a query's parameters to its rows; entries expire 1500 ms after being
     * written, and the cache holds at most 10000 of them.
     */
    private Cache<String, List<Map<String, Object>>> resultCache;

    /**
     * Spring calls this annotated method while injecting the bean, so resultCache exists before
     * any query runs.
     */
    @Autowired
    public void initCache() {
        resultCache = Caffeine.newBuilder()
                .expireAfterWrite(1500, TimeUnit.MILLISECONDS)
                .maximumSize(10000)
                .build();
    }

    @Override
    public List<Map<String, Object>> queryChartDataUseCache(ChartDataQueryParam params) {
        // MapSortField sorts map entries while writing, so parameter objects with equal content
        // but different map order give the same key.
        String key = JSON.toJSONString(params, JSONWriter.Feature.MapSortField);
        List<Map<String, Object>> result = resultCache.getIfPresent(key);
        // A miss runs the full query, and a null result is not stored. Two callers that miss at
        // the same moment each run the query, and the later put replaces the earlier. Cached lists
        // are handed to every caller as the same instance.
        if (result == null) {
            result = queryChartData(params);
            if (result != null) {
                resultCache.put(key, result);
            }
        }
        return result;
    }

    /**
     * 查询指标数据
     *
     * @return 指标图表数据
     */
    @Override
    public List<Map<String, Object>> queryChartData(ChartDataQueryParam queryParam) {
        StatIndicatorDTO indicator = indicatorService.getIndicatorDetail(queryParam.getIndicator(), false);
        // Assert throws IllegalArgumentException with the given message, so a wrong type or
        // disabled indicator stops before any connection is opened.
        Assert.isTrue(StatIndicatorServiceImpl.TYPE_INDICATOR.equals(indicator.getType()), "无效统计指标！");
        Assert.isTrue(indicator.getEnable(), "统计指标已停用！");

        // Declared outside the try so the outer finally closes whichever workspace a branch
        // opened, including when a later step throws.
        IFeatureWorkspace geoWorkspace = null;
        try {
            String sql = null;
            // getQueryCondition appends to this list in the same order as it writes "?"
            // placeholders; the list is passed to the query as its bind arguments.
            List<Object> queryArgs = new ArrayList<>();
            IFields fields = null;

            StatDataTypeEnum statDataTypeEnum = StatDataTypeEnum.getByValue(indicator.getDataType());
            switch (statDataTypeEnum) {
                case Table:
                    if (StringUtil.isEmptyOrWhiteSpace(indicator.getDatasetId()))
                        throw new RuntimeException(indicator.getName() + " 未设置统计结果表！");
                    // The dataset id is split into a data source key, used to open the workspace,
                    // and the dataset name inside it.
                    DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(indicator.getDatasetId());
                    String dsKey = datasetNameInfo.getDsKey();
                    geoWorkspace = geoDatabaseService.openGeoWorkspace(dsKey);
                    Assert.notNull(geoWorkspace, "数据源连接失败！");

                    // The timeout of 10 is set only when the workspace is JDBC based; other
                    // workspace types run without it.
                    if (geoWorkspace instanceof JdbcWorkspace) {
                        ((JdbcWorkspace) geoWorkspace).setQueryTimeout(10);
                    }
                    IGeoDataset geoDataset = geoWorkspace.openGeoDataset(datasetNameInfo.getName());
                    Assert.isTrue(geoDataset instanceof ITable, datasetNameInfo.getName() + "不支持查询！");
                    ITable geoTable = (ITable) geoDataset;
                    fields = geoTable.getFields();
                    // Shape columns are left out of the select. A physical name is quoted so the
                    // database keeps its exact case, while a logical name is used unquoted.
                    List<String> fieldNames = new ArrayList<>();
                    for (IField fld : geoTable.getFields()) {
                        if (fld.getFieldType() != FieldType.Shape) {
                            if (fld.getPhysicalName() != null && !fld.getPhysicalName().isEmpty()) {
                                fieldNames.add("\"" + fld.getPhysicalName() + "\"");
                            } else {
                                fieldNames.add(fld.getName());
                            }
                        }
                    }
                    // The full name is split at its first dot, and only the table part is quoted.
                    // Example: gis.stat_pop becomes gis."stat_pop", and stat_pop becomes
                    // "stat_pop". A name starting with a dot has index 0 and is quoted whole.
                    int index = geoDataset.getFullName().indexOf(".");
                    String tableFullName;
                    if (index > 0) {
                        String schema = geoDataset.getFullName().substring(0, index);
                        String tableName = geoDataset.getFullName().substring(index + 1);
                        tableFullName = schema + ".\"" + tableName + "\"";
                    } else {
                        tableFullName = "\"" + geoDataset.getFullName() + "\"";
                    }
                    sql = "select " + String.join(",", fieldNames) + " from " + tableFullName;
                    //生成过滤条件
                    String condition = getQueryCondition(indicator, queryParam, fields, queryArgs);
                    if (StringUtil.isNotEmpty(condition)) {
                        sql = sql + " where " + condition;
                    }
                    break;
                case SQLQuery:
                    StatScheduleDTO statSchedule = indicator.getStatSchedule();
                    // With a statistics schedule that names a table, the precomputed table is read
                    // instead of running the indicator's SQL. The workspace is opened by the fixed
                    // key shown.
                    if (StatScheduleDTO.isStatSchedule(statSchedule) && StringUtil.isNotEmpty(indicator.getStatSchedule().getStatTableName())) {
                        geoWorkspace = geoDatabaseService.openGeoWorkspace("key");
                        Assert.notNull(geoWorkspace, "数据源连接失败！");
                        if (geoWorkspace instanceof JdbcWorkspace) {
                            ((JdbcWorkspace) geoWorkspace).setQueryTimeout(10);
                        }
                        String tableName = indicator.getStatSchedule().getStatTableName();
                        // Reuses the geoTable variable declared in the Table case, which Java
                        // allows because both cases share the switch scope.
                        geoTable = geoWorkspace.openTable(tableName);
                        Assert.notNull(geoTable, "统计表[" + tableName + "]打开失败！");
                        fields = geoTable.getFields();
                        fieldNames = new ArrayList<>();
                        for (IField fld : geoTable.getFields()) {
                            if (fld.getFieldType() != FieldType.Shape) {
                                // Here columns are quoted by their name, and the table name is put
                                // into the SQL unquoted.
                                fieldNames.add("\"" + fld.getName() + "\"");
                            }
                        }
                        sql = "select " + String.join(",", fieldNames) + " from " + tableName;
                        //生成过滤条件
                        condition = getQueryCondition(indicator, queryParam, fields, queryArgs);
                        if (StringUtil.isNotEmpty(condition)) {
                            sql = sql + " where " + condition;
                        }
                    } else {
                        if (StringUtil.isEmptyOrWhiteSpace(indicator.getDsKey()))
                            throw new RuntimeException(indicator.getName() + " 数据源标识为空！");
                        if (StringUtil.isEmptyOrWhiteSpace(indicator.getDataSql()))
                            throw new RuntimeException(indicator.getName() + " 查询语句为空！");

                        // Otherwise the indicator's own SQL runs on the workspace opened from its
                        // data source details.
                        DataSourceDTO dataSourceDTO = geoDatabaseService.getDatabaseDetail(indicator.getDsKey());
                        geoWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
                        Assert.notNull(geoWorkspace, "数据源连接失败！");
                        ICursor fieldCursor = null;
                        try {
                            // Wrapping the SQL with the false predicate 1=2 yields its column
                            // metadata without reading rows. The cursor is released at once, and
                            // the fields are used both for filtering and for the output columns.
                            String fieldSql = String.format("select * from (%s) temp___ where 1=2", indicator.getDataSql());
                            fieldCursor = geoWorkspace.excuteQuerySql(fieldSql);
                            fields = fieldCursor.getFields();
                        } finally {
                            if (fieldCursor != null) {
                                fieldCursor.release();
                            }
                        }
                        // Without filters the SQL runs unchanged. With filters it is wrapped as
                        // the subquery temp___, so the conditions refer to its output columns.
                        sql = indicator.getDataSql();
                        //生成过滤条件
                        condition = getQueryCondition(indicator, queryParam, fields, queryArgs);
                        if (StringUtil.isNotEmpty(condition)) {
                            sql = String.format("select * from (%s) temp___ where %s", sql, condition);
                        }
                    }
                    break;
                default:
                    throw new RuntimeException("暂不支持的指标数据类型：" + statDataTypeEnum);
            }

            // The row limit defaults to 10000. Because the check follows each add, a limit of 0 or
            // below still returns one row when any exist.
            int rowsCount = queryParam.getRows() == null ? 10000 : queryParam.getRows();

            List<Map<String, Object>> dataList = new ArrayList<>();
            ICursor cursor = null;
            try {
                // The bind arguments are passed in list order, matching the placeholders across
                // all joined conditions.
                cursor = geoWorkspace.excuteQuerySql(sql, queryArgs.toArray());
                IRow row;
                while ((row = cursor.nextRow()) != null) {
                    Map<String, Object> attMap = new LinkedHashMap<>();
                    // Columns are taken from the metadata fields, in their order, when the row
                    // carries that name and it is not a shape. Each value is keyed by the field's
                    // alias, so two fields sharing an alias leave only the later value.
                    for (IField fld : fields) {
                        //只返回指定字段
                        if (row.getFields().contains(fld.getName()) && fld.getFieldType() != FieldType.Shape) {
                            attMap.put(fld.getAliasName(), row.getValue(fld.getName()));
                        }
                    }
                    dataList.add(attMap);
                    if (dataList.size() >= rowsCount) break;
                }
                return dataList;
            } catch (Exception e) {
                // Only SQL errors log the statement text. Every error from running or reading the
                // query is rethrown with the indicator name.
                if (sql != null && e instanceof SQLException) {
                    log.error(String.format("执行sql异常：%s", sql));
                }
                throw new RuntimeException(indicator.getName() + " 指标数据查询失败", e);
            } finally {
                // The cursor is released before the outer finally closes the workspace it came
                // from.
                if (cursor != null) {
                    cursor.release();
                }
            }
        } finally {
            // Runs after a return or a throw in any branch, so each call closes the workspace it
            // opened.
            if (geoWorkspace != null) {
                geoWorkspace.close();
            }
        }
    }

    /**
     * 获取查询字段（返回图表数据的字段）
     */
    @Override
    public List<String> queryChartDataFields(String indicatorId) {
        StatIndicatorDTO indicator = indicatorService.getIndicatorDetail(indicatorId, false);
        // Same indicator checks as queryChartData.
        Assert.isTrue(StatIndicatorServiceImpl.TYPE_INDICATOR.equals(indicator.getType()), "无效统计指标！");
        Assert.isTrue(indicator.getEnable(), "统计指标已停用！");

        List<FieldDTO> fieldList;
        StatDataTypeEnum statDataTypeEnum = StatDataTypeEnum.getByValue(indicator.getDataType());
        switch (statDataTypeEnum) {
            case Table:
                if (StringUtil.isEmptyOrWhiteSpace(indicator.getDatasetId()))
                    throw new RuntimeException(indicator.getName() + " 未设置统计结果表！");
                // Fields come from the stored dataset description rather than a live table; only
                // table, feature class and table view descriptions are accepted.
                DatasetDTO datasetDTO = dataSourceService.getDatasetDetail(indicator.getDatasetId());
                if (datasetDTO instanceof TableDatasetDTO) {
                    fieldList = ((TableDatasetDTO) datasetDTO).getFields();
                } else if (datasetDTO instanceof FeatureClassDTO) {
                    fieldList = ((FeatureClassDTO) datasetDTO).getFields();
                } else if (datasetDTO instanceof TableViewDTO) {
                    fieldList = ((TableViewDTO) datasetDTO).getFields();
                } else {
                    throw new RuntimeException(datasetDTO.getName() + "不支持查询！");
                }
                break;
            case SQLQuery:
                if (StringUtil.isEmptyOrWhiteSpace(indicator.getDsKey()))
                    throw new RuntimeException(indicator.getName() + " 数据源标识为空！");
                if (StringUtil.isEmptyOrWhiteSpace(indicator.getDataSql()))
                    throw new RuntimeException(indicator.getName() + " 查询语句为空！");

                // The field list is derived from the indicator's SQL on its data source.
                fieldList = indicatorService.getFieldsBySql(indicator.getDsKey(), indicator.getDataSql());
                break;
            default:
                throw new RuntimeException("暂不支持的指标数据类型：" + statDataTypeEnum);
        }

        List<String> fieldNames = new ArrayList<>();
        for (FieldDTO fld : fieldList) {
            // FieldDTO holds the type as a number, so shapes are recognised by comparing with the
            // Shape enum's value.
            if (fld.getFieldType() == FieldType.Shape.getValue()) continue;
            fieldNames.add(fld.getAliasName());
        }

        return fieldNames;
    }

    /**
     * 获取某个行政区划的上级行政区划
     */
    private String getParentXzqCode(String xzqdm) {
        // Empty or blank input yields "", while an unmatched short code yields null.
        if (StringUtil.isEmptyOrWhiteSpace(xzqdm)) return "";

        String pCode;
        // Codes of up to 6 characters are matched by suffix, then by special prefix, then by
        // length. Examples: 110000 becomes 000000, 320100 becomes 320000, 320102 becomes 320100,
        // 110101 becomes 110000 through the special prefix, and 32 becomes 320000.
        if (xzqdm.length() <= 6) {
            if (xzqdm.endsWith("000000")) {//全国
                pCode = "000000";
            } else if (xzqdm.endsWith("0000")) {//省
                pCode = "000000";
            } else if (xzqdm.endsWith("00")) {//地市
                pCode = xzqdm.substring(0, 2) + "0000";
            } else if (isSpecialXzqh(xzqdm)) {
                pCode = xzqdm.substring(0, 2) + "0000";
            } else if (xzqdm.length() == 2) {
                pCode = xzqdm + "0000";
            } else if (xzqdm.length() == 4) {
                pCode = xzqdm + "00";
            } else if (xzqdm.length() == 6) {
                pCode = xzqdm.substring(0, 4) + "00";
            } else {
                // Lengths 1, 3 and 5 without a matching suffix or special prefix reach this null.
                pCode = null;
            }
        } else if (xzqdm.length() <= 9) {
            pCode = xzqdm.substring(0, 6);
        } else if (xzqdm.length() <= 12) {
            pCode = xzqdm.substring(0, 9);
        } else {
            pCode = xzqdm.substring(0, 12);
        }
        return pCode;
    }

    /**
     * 判断是否为一些特殊的行政区划代码
     */
    private boolean isSpecialXzqh(String xzqdm) {
        //北京：11，天津：12，重庆：50，香港：81，澳门：82
        if (xzqdm.startsWith("11") ||
                xzqdm.startsWith("12") ||
                xzqdm.startsWith("50") ||
                xzqdm.startsWith("81") ||
                xzqdm.startsWith("82")) {
            // Only the first two characters are checked, so a code of any level under these
            // prefixes counts as special.
            return true;
        } else {
            return false;
        }
    }

    /**
     * 生成过滤条件
     */
    private String getQueryCondition(StatIndicatorDTO indicator, ChartDataQueryParam queryParam, IFields fields, List<Object> queryArgs) {
        // Conditions and queryArgs are appended in step, in this order: raw filter (no arguments),
        // time, district, geometry, then field filter. The "?" placeholders are positional, so the argument
        // order must match the order the conditions are joined.
        List<String> conditions = new ArrayList<>();
        //原始数据过滤条件
        if ((indicator.getDataType() == null || indicator.getDataType() == StatDataTypeEnum.Table.getValue()) && !StringUtil.isEmptyOrWhiteSpace(indicator.getFilterStr())) {
            // Applied only when the data type is missing or Table, and inserted as SQL text with
            // no bind arguments. The parentheses keep any OR inside it from mixing with the
            // joining ANDs.
            conditions.add("(" + indicator.getFilterStr() + ")");
        }
        //时间过滤
        String yearfilter = queryParam.getYearfilter();
        IField yearField = null;
        if (!StringUtil.isEmptyOrWhiteSpace(indicator.getTimeField())) {
            // When the time field is not among the fields, the time filter is dropped even if the
            // request gives one.
            yearField = fields.findField(indicator.getTimeField());
        }
        if (yearField != null && !StringUtil.isEmptyOrWhiteSpace(yearfilter)) {
            // The limit of 2 keeps any second comma in the upper part. Example: "2020,2023" gives
            // a range, ",2023" gives <=, "2020," gives >=, "," adds nothing, and "2023" without a
            // comma gives equality.
            String[] yearRang = yearfilter.split(",", 2);
            if (yearRang.length == 2) {
                //(,2023]
                if (yearRang[0].isEmpty() && !yearRang[1].isEmpty()) {
                    // The field name is taken from the indicator and written into the SQL
                    // unquoted; only the value is bound.
                    conditions.add(String.format("%s <= ?", indicator.getTimeField()));
                    Object yearValue = convertValue(yearField.getFieldType(), yearRang[1]);
                    queryArgs.add(yearValue);
                }
                //[2023, )
                else if (!yearRang[0].isEmpty() && yearRang[1].isEmpty()) {
                    conditions.add(String.format("%s >= ?", indicator.getTimeField()));
                    Object yearValue = convertValue(yearField.getFieldType(), yearRang[0]);
                    queryArgs.add(yearValue);
                }
                //[2023, 2024]
                else if (!yearRang[0].isEmpty() && !yearRang[1].isEmpty()) {
                    conditions.add(String.format("(%s >= ? and %s <= ?)", indicator.getTimeField(), indicator.getTimeField()));
                    Object yearValue = convertValue(yearField.getFieldType(), yearRang[0]);
                    queryArgs.add(yearValue);
                    yearValue = convertValue(yearField.getFieldType(), yearRang[1]);
                    queryArgs.add(yearValue);
                }
            } else {
                conditions.add(String.format("%s=?", indicator.getTimeField()));
                Object yearValue = convertValue(yearField.getFieldType(), yearfilter);
                queryArgs.add(yearValue);
            }
        }

        //行政区划过滤
        String xzqhfilter = queryParam.getXzqhfilter();
        IField xzqdmField = null;
        if (!StringUtil.isEmptyOrWhiteSpace(indicator.getDistrictField())) {
            xzqdmField = fields.findField(indicator.getDistrictField());
        }
        if (xzqdmField != null && !StringUtil.isEmptyOrWhiteSpace(xzqhfilter)) {
            // Split without a limit, so trailing empty parts are dropped. Example:
            // "320100,320200," gives "xzqdm in (?,?)" with two arguments, each converted to the
            // district field's type.
            String[] xzghCodes = xzqhfilter.split(",");
            conditions.add(String.format("%s in (%s)", indicator.getDistrictField(), String.join(",", Collections.nCopies(xzghCodes.length, "?"))));
            for (String xzqhCode : xzghCodes) {
                queryArgs.add(convertValue(xzqdmField.getFieldType(), xzqhCode));
            }
        }

        //空间过滤
        IField geometryField = null;
        // The first shape field found is the one used for the spatial filter.
        for (IField fld : fields) {
            if (fld.getFieldType() == FieldType.Shape) {
                geometryField = fld;
                break;
            }
        }
        if (geometryField instanceof GeometryField && !StringUtil.isEmptyOrWhiteSpace(queryParam.getGeometryfilter())) {
            // The geometry is WKT, passed as an argument and given the srid of the geometry field.
            ISpatialReferenceSystem srs = ((GeometryField) geometryField).getSpatialReferenceSystem();
            // A field without a spatial reference gets srid 0 in ST_GeomFromText.
            conditions.add(String.format("ST_Intersects(%s, ST_GeomFromText(?, %d))", geometryField.getName(), srs == null ? 0 : srs.getSrid()));
            queryArgs.add(queryParam.getGeometryfilter());
        }

        //字段过滤
        List<FieldDTO> fieldDTOs = new ArrayList<>();
        // Every field, shape included, is handed to the parser so the field filter can refer to
        // any column.
        for (IField fld : fields) {
            fieldDTOs.add(FieldUtil.convertField(fld));
        }
        if (!StringUtil.isEmptyOrWhiteSpace(queryParam.getFieldfilter())) {
            // The parser returns the where text together with its values. When the text is empty,
            // the field filter is logged and dropped, and the other filters still apply.
            SQLQueryWhereClause sqlQueryWhereClause = SQLQueryExpressionParser.parse(queryParam.getFieldfilter(), "!", "=", fieldDTOs);
            if (StringUtil.isEmptyOrWhiteSpace(sqlQueryWhereClause.getWhere())) {
                log.error("字段过滤条件不正确：" + queryParam.getFieldfilter());
            } else {
                conditions.add("(" + sqlQueryWhereClause.getWhere() + ")");
                queryArgs.addAll(sqlQueryWhereClause.getValues());
            }
        }

        String condition = "";
        // Parts are joined with " and ". An empty list gives "", which callers read as no where
        // clause.
        if (conditions.size() > 0) {
            condition = StringUtil.join(" and ", conditions);
        }
        return condition;
    }

    /**
     * 判断字段值是否相等
     */
    private boolean fieldValueEquals(Object value1, Object value2) {
        // Two nulls are equal, and a single null counts as "". Values are compared as trimmed
        // strings, so null equals "  " and the number 1 equals "1".
        if (value1 == null && value2 == null) return true;
        if (value1 == null) value1 = "";
        if (value2 == null) value2 = "";
        return value1.toString().trim().equals(value2.toString().trim());
    }

    /**
     * 转换字段值类型
     */
    private Object convertValue(FieldType fieldType, Object value) {
        // Null passes through unchanged.
        if (value == null) return null;

        // Strings are parsed to the field's type, and values that are not strings come back
        // unchanged. A string that does not parse, such as "abc" or " 5" for Int, throws
        // NumberFormatException, which leaves getQueryCondition uncaught.
        switch (fieldType) {
            case Int:
                if (value instanceof Integer) {
                    return value;
                } else if (value instanceof String) {
                    return Integer.valueOf((String) value);
                } else {
                    return value;
                }
            case Short:
                if (value instanceof Short) {
                    return value;
                } else if (value instanceof String) {
                    return Short.valueOf((String) value);
                } else {
                    return value;
                }
            case Long:
                if (value instanceof Long) {
                    return value;
                } else if (value instanceof String) {
                    return Long.valueOf((String) value);
                } else {
                    return value;
                }
            case Float:
                if (value instanceof Float) {
                    return value;
                } else if (value instanceof String) {
                    return Float.valueOf((String) value);
                } else {
                    return value;
                }
            case Double:
                if (value instanceof Double) {
                    return value;
                } else if (value instanceof String) {
                    return Double.valueOf((String) value);
                } else {
                    return value;
                }
            case Decimal:
                if (value instanceof BigDecimal) {
                    return value;
                } else if (value instanceof String) {
                    return new BigDecimal((String) value);
                } else {
                    return value;
                }
            case String:
            case Text:
                // Any value becomes its toString form for string and text fields.
                return value.toString();
            case DateTime:
                // Example: "202305" matches "yyyyMM" and gives May 1, 2023. "20230506" is read by
                // "yyyyMM" only up to index 6 of 8, so that pattern is rejected and "yyyyMMdd"
                // wins. The Timestamp uses the JVM's default time zone.
                String strValue = value.toString();
                // Patterns are tried in list order, and the first strict parse that reads the whole
                // value wins. A value no pattern accepts is returned unchanged, and each failed
                // attempt prints a stack trace. Each parse uses its own copy of the shared format.
                for (SimpleDateFormat pattern : dateFormats) {
                    try {
                        ParsePosition position = new ParsePosition(0);
                        Date date = ((SimpleDateFormat) pattern.clone()).parse(strValue, position);
                        if (date == null || position.getIndex() != strValue.length())
                            throw new ParseException("Unparseable date: \"" + strValue + "\"", position.getIndex());
                        return new Timestamp(date.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                return value;
            default:
                return value;
        }
    }

    /**
     * Shared by every call and never written after the static block. The loop in convertValue
     * clones an entry before parsing because a SimpleDateFormat holds mutable parse state.
     */
    static List<SimpleDateFormat> dateFormats;

    static {
        // "yyyy" comes after "yyyyMMdd", which it would read whole as a year: "20200506" would be
        // the year 20200506.
        String[] formats = new String[]{
                "yyyy年",
                "yyyy-MM",
                "yyyy/MM",
                "yyyy年MM月",
                "yyyyMM",
                "yyyy-MM-dd",
                "yyyy/MM/dd",
                "yyyy年MM月dd日",
                "yyyyMMdd",
                "yyyy",
                "yyyy-MM-dd HH:mm:ss",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy年MM月dd日 HH时mm分ss秒"
        };
        dateFormats = new ArrayList<>();
        for (String f : formats) {
            SimpleDateFormat df = new SimpleDateFormat(f);
            // Strict parsing rejects out-of-range parts. Example: "2023-13" fits no pattern, so
            // convertValue returns the string unchanged.
            df.setLenient(false);
            dateFormats.add(df);
        }
    }
}
