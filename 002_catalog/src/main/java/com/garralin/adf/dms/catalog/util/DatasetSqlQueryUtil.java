/*
 * Builds a parameterised select on a geodatabase table and reads the matching rows into a
 * DataQueryResult as attribute maps, with optional WKT geometry. The workspace is opened from the
 * data source key taken from the dataset id. Each filter field is checked against the table schema
 * and quoted by its physical name, and the values are bound as parameters. Reading stops after the
 * requested number of rows. The cursor, if one was opened, is released and the workspace is closed
 * on every exit from the try block.
 */
package com.garralin.adf.dms.catalog.util;

import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.query.DataQueryResult;
import com.garralin.adf.dms.datasource.dto.query.FeatureResult;
import com.garralin.adf.dms.datasource.dto.query.ReturnField;
import com.garralin.adf.dms.datasource.service.GeoDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.geometry.IGeometry;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.cursor.IRow;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.IField;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * Reads rows of a geodatabase table by field values, with the values bound as SQL parameters.
 */
public class DatasetSqlQueryUtil {

    /**
     * Rows whose fields equal (or, with like, match) the given values, at most rows of them.
     */
    public static DataQueryResult query(GeoDatabaseService geoDatabaseService, String datasetId, Map<String, Object> fieldValues,
                                        boolean like, int rows, boolean returnGeometry) {
        // The dataset id supplies both the data source key used to open the workspace and the
        // table name opened inside it.
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        IFeatureWorkspace workspace = geoDatabaseService.openGeoWorkspace(nameInfo.getDsKey());
        // This is asserted before the try block, so close is never called on a null workspace.
        Assert.notNull(workspace, "数据源连接失败！");
        ICursor cursor = null;
        try {
            IGeoDataset dataset = workspace.openGeoDataset(nameInfo.getName());
            // Datasets that are not tables fail here with an IllegalArgumentException.
            Assert.isTrue(dataset instanceof ITable, nameInfo.getName() + "不支持查询！");
            ITable table = (ITable) dataset;
            List<String> conditions = new ArrayList<>();
            List<Object> args = new ArrayList<>();
            for (Map.Entry<String, Object> fieldValue : fieldValues.entrySet()) {
                // Map keys must name real fields, so only known column names reach the SQL text,
                // while the values go through placeholders.
                IField field = table.getFields().findField(fieldValue.getKey());
                Assert.notNull(field, fieldValue.getKey() + "字段不存在！");
                // With like, the value is bound unchanged, so any wildcards have to be in the
                // value itself.
                conditions.add(quote(field) + (like ? " like ?" : " = ?"));
                args.add(fieldValue.getValue());
            }
            // For example, table "s1.roads" filtered on field "year" gives: select * from
            // s1."roads" where "year" = ?.
            String sql = "select * from " + quote(table.getFullName());
            // An empty filter map selects the whole table, limited only by the row cap below.
            if (conditions.size() > 0) {
                sql += " where " + String.join(" and ", conditions);
            }

            DataQueryResult result = new DataQueryResult();
            result.setId(datasetId);
            result.setName(table.getName());
            result.setAliasName(table.getAliasName());
            result.setFields(new ArrayList<>());
            result.setData(new ArrayList<>());
            // The field list comes from the table schema and leaves out the Shape field.
            for (IField field : table.getFields()) {
                if (field.getFieldType() != FieldType.Shape) {
                    result.getFields().add(new ReturnField(field.getName(), field.getAliasName(), field.getFieldType().getValue()));
                }
            }
            cursor = workspace.excuteQuerySql(sql, args.toArray());
            IRow row;
            // The size is checked before nextRow, so no further row is fetched once the cap is
            // reached. A cap of 0 returns no data, and the limit is applied while reading rather
            // than in the SQL.
            while (result.getData().size() < rows && (row = cursor.nextRow()) != null) {
                FeatureResult feature = new FeatureResult();
                Map<String, Object> attributes = new LinkedHashMap<>();
                for (IField field : row.getFields()) {
                    Object value = row.getValue(field.getName());
                    // Shape values never go into the attributes. A feature gets geometry only when
                    // it is requested and the value is an IGeometry.
                    if (field.getFieldType() == FieldType.Shape) {
                        if (returnGeometry && value instanceof IGeometry) {
                            feature.setGeometry(((IGeometry) value).toWkt());
                        }
                    } else {
                        attributes.put(field.getName(), value);
                    }
                }
                // The object id is read from the attributes by the OID field name and is null if
                // that field is not among them.
                feature.setObjectId(attributes.get(table.getOidFieldName()));
                feature.setAttributes(attributes);
                result.getData().add(feature);
            }
            return result;
        } finally {
            // The cursor is still null if the failure came before the query ran.
            if (cursor != null) {
                cursor.release();
            }
            workspace.close();
        }
    }

    private static String quote(IField field) {
        // A non-empty physical name is preferred over the logical field name.
        String name = field.getPhysicalName() != null && !field.getPhysicalName().isEmpty() ? field.getPhysicalName() : field.getName();
        return "\"" + name + "\"";
    }

    /**
     * "s1.roads" becomes s1."roads"; a name without a schema is quoted as a whole.
     */
    private static String quote(String tableFullName) {
        // Only the first dot splits the name, so "a.b.c" becomes a."b.c". Because the index must
        // be greater than 0, a leading dot is treated as having no schema.
        int index = tableFullName.indexOf(".");
        if (index > 0) {
            return tableFullName.substring(0, index) + ".\"" + tableFullName.substring(index + 1) + "\"";
        }
        return "\"" + tableFullName + "\"";
    }
}
