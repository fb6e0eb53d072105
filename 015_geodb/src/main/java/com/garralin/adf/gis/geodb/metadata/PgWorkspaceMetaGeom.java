/*
 * Keeps one row per feature class in gw_geom_metadata, holding the class's X, Y and Z bounds plus
 * its geometry and coordinate types. An instance mirrors one row: insert and update write its
 * fields, and query builds an instance from a row. Static helpers update or read only the extent,
 * or delete the row. createMetaTable creates the table, or adds a missing coordinate_type column
 * to an existing one, and must succeed before the other calls. Rows are found case-insensitively
 * through lower(class_name).
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.CoordinateType;
import com.garralin.adf.gis.basic.geometry.GeometryFunc;
import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.basic.geometry.IEnvelope;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@NoArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE)
@Data
class PgWorkspaceMetaGeom {
    protected static final String tableName = "gw_geom_metadata";

    protected static final String classNameColumn = "class_name";
    protected static final String minXColumn = "minx";
    protected static final String maxXColumn = "maxx";
    protected static final String minYColumn = "miny";
    protected static final String maxYColumn = "maxy";
    protected static final String minZColumn = "minz";
    protected static final String maxZColumn = "maxz";
    protected static final String geometryTypeColumn = "geometry_type";
    protected static final String coordinateTypeColumn = "coordinate_type";

    /**
     * Each minimum starts at defaultMax and each maximum at defaultMin, so an unset box has min
     * greater than max. query keeps these defaults for NULL columns.
     */
    protected static final Double defaultMax = 9.9999999999E99;
    protected static final Double defaultMin = -9.9999999999E99;
    /**
     * 要素类名称
     */
    String class_name;
    /**
     * X最小值
     */
    Double minx = defaultMax;
    /**
     * X最大值
     */
    Double maxx = defaultMin;
    /**
     * Y最小值
     */
    Double miny = defaultMax;
    /**
     * Y最大值
     */
    Double maxy = defaultMin;

    /**
     * Z最小值
     */
    Double minz = defaultMax;
    /**
     * Z最大值
     */
    Double maxz = defaultMin;

    /**
     * 几何类型
     */
    GeometryType geometry_type = GeometryType.Unknown;

    /**
     * 坐标类型
     */
    CoordinateType coordinate_type = CoordinateType.XY;

    /**
     * 创建空间元数据表
     * @param pgWorkspace
     * @param schemaName
     */
    public static void createMetaTable(PgWorkspace pgWorkspace, String schemaName) throws SQLException {
        // For an existing table, only the coordinate_type column is checked, and it is added with
        // the same DEFAULT 2 as a new table.
        if (!pgWorkspace.tableExists(schemaName, tableName,false)) {
            if (!pgWorkspace.hasSchemaPrivilege(schemaName,"CREATE")) {
                throw new SQLException("permission denied for schema " + schemaName, "42501");
            }

            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE " + schemaName + "."+tableName+" (\n");
            sb.append(classNameColumn + " character varying(128) NOT NULL,\n");
            // numeric(136,10) keeps ten decimal places, and the driver returns these columns as
            // non-Double values. query and queryExtent parse them from text.
            sb.append(minXColumn + " numeric(136,10),\n");
            sb.append(maxXColumn + " numeric(136,10),\n");
            sb.append(minYColumn + " numeric(136,10),\n");
            sb.append(maxYColumn + " numeric(136,10),\n");
            sb.append(minZColumn + " numeric(136,10),\n");
            sb.append(maxZColumn + " numeric(136,10),\n");
            sb.append(geometryTypeColumn + " int4,\n");
            sb.append(coordinateTypeColumn + " int4 DEFAULT 2,\n");
            // The primary key compares class_name exactly, while every lookup here lowers it.
            sb.append("CONSTRAINT " + tableName + "_pkey PRIMARY KEY (" + classNameColumn + "))");
            String sqlCreate = sb.toString();
            pgWorkspace.excuteSql(sqlCreate);
            log.info(sqlCreate);
        }else if (!pgWorkspace.columnExists(schemaName,tableName,coordinateTypeColumn)) {
            String sql = "ALTER TABLE  " + schemaName + "."+tableName+"  ADD COLUMN "
                    + coordinateTypeColumn + " int4 DEFAULT 2";
            pgWorkspace.excuteSql(sql);
        }
    }

    /**
     * The nine placeholders are bound in the column order listed above. class_name is stored as
     * given, not lowered, and a second insert with the same exact name conflicts with the primary
     * key.
     */
    public void insert(PgWorkspace pgWorkspace){
        String sql = MessageFormat.format("INSERT INTO {0} ({1}) VALUES (?,?,?,?,?,?,?,?,?)",
                pgWorkspace.metaSchema+"."+tableName,classNameColumn+","+ minXColumn+","+ maxXColumn+","+ minYColumn+","+ maxYColumn+","+ minZColumn+","+ maxZColumn+","+geometryTypeColumn+","+coordinateTypeColumn
        );

        List<Object> params = new ArrayList<>();
        params.add(class_name);
        params.add(minx);
        params.add(maxx);
        params.add(miny);
        params.add(maxy);
        params.add(minz);
        params.add(maxz);
        // Both enums are stored by their int value, and each getByValue in query turns it back.
        params.add(geometry_type.getValue());
        params.add(coordinate_type.getValue());

        pgWorkspace.excuteSql(sql,params.toArray());
    }

    /**
     * Overwrites every column except class_name on the row whose lowered name equals this
     * instance's lowered class_name.
     */
    public void update(PgWorkspace pgWorkspace){
        String sql = String.format("update %s set %s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=?,%s=? where lower(%s)=?"
            ,pgWorkspace.metaSchema+"."+tableName , minXColumn,maxXColumn,minYColumn,maxYColumn,minZColumn,maxZColumn
                ,geometryTypeColumn,coordinateTypeColumn,classNameColumn);

        List<Object> params = new ArrayList<>();
        params.add(minx);
        params.add(maxx);
        params.add(miny);
        params.add(maxy);
        params.add(minz);
        params.add(maxz);
        params.add(geometry_type.getValue());
        params.add(coordinate_type.getValue());
        params.add(class_name.toLowerCase());

        pgWorkspace.excuteSql(sql,params.toArray());
    }

    public static PgWorkspaceMetaGeom query(PgWorkspace pgWorkspace, String class_name){
        Map<String,Object> row = pgWorkspace.queryOne(String.format("select * from %s where lower(%s)=?",pgWorkspace.metaSchema+"."+tableName,
                classNameColumn),class_name.toLowerCase());
        // A class with no row gives null, not an instance holding the defaults.
        if(row == null){
            return null;
        }else{
            PgWorkspaceMetaGeom out = new PgWorkspaceMetaGeom();
            out.setClass_name((String)row.get(classNameColumn));
            // Converting through toString and parseDouble accepts whatever numeric type the driver
            // returns. A NULL column leaves the inverted-box default in place.
            if(row.get(minXColumn) != null) {
                out.setMinx(Double.parseDouble(row.get(minXColumn).toString()));
            }
            if(row.get(maxXColumn) != null) {
                out.setMaxx(Double.parseDouble(row.get(maxXColumn).toString()));
            }
            if(row.get(minYColumn) != null) {
                out.setMiny(Double.parseDouble(row.get(minYColumn).toString()));
            }
            if(row.get(maxYColumn) != null) {
                out.setMaxy(Double.parseDouble(row.get(maxYColumn).toString()));
            }
            if(row.get(minZColumn) != null) {
                out.setMinz(Double.parseDouble(row.get(minZColumn).toString()));
            }
            if(row.get(maxZColumn) != null) {
                out.setMaxz(Double.parseDouble(row.get(maxZColumn).toString()));
            }
            // geometry_type has no null check, unlike the bounds, so the row must hold a value
            // there.
            out.setGeometry_type(GeometryType.getByValue(Integer.valueOf(row.get(geometryTypeColumn).toString())));
            // The direct Integer cast relies on the int4 column coming back as Integer. The
            // column's DEFAULT 2 gives rows a value.
            out.setCoordinate_type(CoordinateType.getByValue((Integer) row.get(coordinateTypeColumn)));
            return out;
        }
    }

    /**
     * 更新要素类空间范围
     * @param pgWorkspace
     * @param class_name
     * @param extent
     * @return
     */
    public static boolean updateExtent(PgWorkspace pgWorkspace, String class_name, IEnvelope extent){
        // The six bounds are written into the SQL text with %s, and only the class name is bound.
        // The method returns true only when excuteSql reports at least one changed row, so an
        // unknown class gives false, and any exception is logged and also gives false.
        try {
            String sql = String.format("update %s set %s=%s,%s=%s,%s=%s,%s=%s,%s=%s,%s=%s where lower(%s)=?"
                    , pgWorkspace.metaSchema+"."+tableName, minXColumn,extent.getXMin(),maxXColumn,extent.getXMax(),minYColumn,extent.getYMin()
                    ,maxYColumn,extent.getYMax(),minZColumn,extent.getZMin(),maxZColumn,extent.getZMax(),classNameColumn);
            int ret=pgWorkspace.excuteSql(sql,class_name.toLowerCase());
            return ret>0;
        } catch (Exception ex) {
            log.error("更新空间元数据信息失败",ex);
            return false;
        }
    }

    /**
     * Deletes the class's row. A name with no row removes nothing.
     */
    public static void delete(PgWorkspace pgWorkspace, String class_name){
        pgWorkspace.excuteSql(String.format("delete from %s where lower(%s)=?",pgWorkspace.metaSchema+"."+tableName,classNameColumn),class_name.toLowerCase());
    }

    /**
     * Unlike query, none of the six bounds is null-checked. A NULL bound makes parsing fail, and
     * that is logged and returns null, just as a missing row does.
     */
    public static IEnvelope queryExtent(PgWorkspace pgWorkspace, String class_name){
        try {
            Map<String,Object> row = pgWorkspace.queryOne(String.format("select * from %s where lower(%s)=?",pgWorkspace.metaSchema+"."+tableName, classNameColumn),class_name.toLowerCase());
            if(row == null){
                return null;
            }else{
                // createEnvelope takes xmin, ymin, xmax, ymax in that order, and the Z range is
                // set afterwards on the returned envelope.
                IEnvelope out = GeometryFunc.createEnvelope(Double.parseDouble(row.get(minXColumn).toString()),Double.parseDouble(row.get(minYColumn).toString()),Double.parseDouble(row.get(maxXColumn).toString()),Double.parseDouble(row.get(maxYColumn).toString()));
                out.setZMin(Double.parseDouble(row.get(minZColumn).toString()));
                out.setZMax(Double.parseDouble(row.get(maxZColumn).toString()));
                return out;
            }
        } catch (Exception ex) {
            log.error("读取空间范围元数据信息失败",ex);
            return null;
        }
    }

}
