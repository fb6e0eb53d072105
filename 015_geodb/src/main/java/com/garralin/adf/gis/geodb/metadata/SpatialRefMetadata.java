/*
 * Stores one spatial-reference row per dataset class in gw_spatial_ref_metadata, holding SRID,
 * WKT, resolution and tolerance. ensureTable creates the table in a schema passed by the caller,
 * while save, update, findByClassName and delete address it under the workspace's metaSchema.
 * Lookup, update and delete match the class name by lowering both sides, but save stores the name
 * exactly as given. register derives tolerance and resolution from the spatial reference type and
 * inserts a new row.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mutable row object: findByClassName fills it from a query, callers change it through setters,
 * and update writes it back.
 */
class SpatialRefMetadata {
    private static final Logger log = LoggerFactory.getLogger(SpatialRefMetadata.class);
    /**
     * 表名
     */
    protected static final String TABLE_NAME = "gw_spatial_ref_metadata";
    /**
     * 列：类型名称
     */
    protected static final String CLASS_NAME_COLUMN = "class_name";
    /**
     * 列：SRID
     */
    protected static final String SRID_COLUMN = "srid";
    /**
     * 列：WKT
     */
    protected static final String WKT_COLUMN = "wkt";
    /**
     * 列：分辨率
     */
    protected static final String RESOLUTION_COLUMN = "resolution";
    /**
     * 列：容差
     */
    protected static final String TOLERANCE_COLUMN = "tolerance";

    /**
     * Creates the table only when it is absent. Without CREATE privilege on the schema, it throws
     * an SQLException with SQLState 42501 and a permission-denied message instead of running the
     * DDL.
     */
    public static void ensureTable(PgWorkspace ws, String schemaName)
            throws SQLException {
        if (!ws.tableExists(schemaName, TABLE_NAME, false)) {
            if (!ws.hasSchemaPrivilege(schemaName, "CREATE")) {
                throw new SQLException("permission denied for schema " + schemaName, "42501");
            }
            StringBuilder sqlBuilder = new StringBuilder();
            sqlBuilder.append(
                    new StringBuilder().append("CREATE TABLE ").append(schemaName).append(".").append(TABLE_NAME).append(
                            " (\n").
                            toString());

            // class_name is the only NOT NULL column and the primary key, so a second save for the
            // same exact name fails.
            sqlBuilder.append(CLASS_NAME_COLUMN + " varchar(128) NOT NULL,\n");
            sqlBuilder.append(SRID_COLUMN + " int4,\n");
            sqlBuilder.append(WKT_COLUMN + " text,\n");
            sqlBuilder.append(RESOLUTION_COLUMN + " float8,\n");
            sqlBuilder.append(TOLERANCE_COLUMN + " float8,\n");
            sqlBuilder.append("CONSTRAINT " + TABLE_NAME + "_pkey PRIMARY KEY (" + CLASS_NAME_COLUMN +
                    "))");
            String sql = sqlBuilder.toString();
            // The statement is logged only after execution returns.
            ws.excuteSql(sql);
            log.info(sql);
        }
    }

    /**
     * Plain INSERT with five positional parameters in the listed column order and no upsert.
     * DatasetMetaSync reaches it through register only after findByClassName returned null.
     */
    public void save(PgWorkspace ws) {
        String sql = String.format("INSERT INTO %s (%s) VALUES (?,?,?,?,?)",
                new StringBuilder().append(ws.metaSchema).append(".").append(TABLE_NAME).toString(),
                CLASS_NAME_COLUMN + ","
                        + SRID_COLUMN + ","
                        + WKT_COLUMN + ","
                        + RESOLUTION_COLUMN + ","
                        + TOLERANCE_COLUMN);

        List<Object> params = new ArrayList<>();
        params.add(className);
        params.add(srid);
        params.add(wkt);
        params.add(resolution);
        params.add(tolerance);

        ws.excuteSql(sql, params.toArray());
    }

    /**
     * Rewrites all four value columns for the row whose lower-cased class_name equals the
     * lower-cased field. The stored class name itself is never changed, and className must be
     * non-null.
     */
    public void update(PgWorkspace ws) {
        String sql = String.format("update %s set %s=?,%s=?,%s=?,%s=? where lower(%s)=?",
                new StringBuilder().append(ws.metaSchema).append(".").append(TABLE_NAME).toString(),
                SRID_COLUMN, WKT_COLUMN, RESOLUTION_COLUMN, TOLERANCE_COLUMN, CLASS_NAME_COLUMN);

        List<Object> params = new ArrayList<>();
        params.add(srid);
        params.add(wkt);
        params.add(resolution);
        params.add(tolerance);
        params.add(className.toLowerCase());

        ws.excuteSql(sql, params.toArray());
    }

    /**
     * 按类名查询空间参考元数据
     *
     * @return 空间参考元数据，不存在时返回null
     */
    public static SpatialRefMetadata findByClassName(PgWorkspace ws, String className) {
        // Matches ignoring case by lowering both sides, so className must be non-null.
        String sql = String.format("select * from %s where lower(%s)=?",
                new StringBuilder().append(ws.metaSchema).append(".").append(TABLE_NAME).toString(), CLASS_NAME_COLUMN);
        Map<String, Object> result = ws.queryOne(sql, className.toLowerCase());
        if (result == null) {
            return null;
        }
        SpatialRefMetadata metadata = new SpatialRefMetadata();
        metadata.className = (String) result.get(CLASS_NAME_COLUMN);
        // SRID, resolution and tolerance are parsed from their string forms, so each of these
        // columns must be non-null in the row for the read to succeed.
        metadata.srid = Integer.parseInt(result.get(SRID_COLUMN).toString());
        metadata.wkt = (String) result.get(WKT_COLUMN);
        metadata.resolution = Double.parseDouble(result.get(RESOLUTION_COLUMN).toString());
        metadata.tolerance = Double.parseDouble(result.get(TOLERANCE_COLUMN).toString());
        return metadata;
    }

    /**
     * Tolerance comes from computeTolerance and resolution is one tenth of it. A geographic SRS
     * gives 0.00000001 and 0.000000001; any other SRS, or null, gives 0.001 and 0.0001. A null SRS
     * is stored as SRID 0 with an empty WKT string.
     */
    public static void register(PgWorkspace ws, String className,
                                ISpatialReferenceSystem sr) {
        double tolerance = computeTolerance(sr);
        double resolution = tolerance / 10;
        int srid = sr == null ? 0 : sr.getSrid();
        String wkt = sr == null ? "" : sr.getWkt();

        SpatialRefMetadata metaSpatialRef = new SpatialRefMetadata();
        metaSpatialRef.className = className;
        metaSpatialRef.srid = srid;
        metaSpatialRef.wkt = wkt;
        metaSpatialRef.resolution = resolution;
        metaSpatialRef.tolerance = tolerance;
        metaSpatialRef.save(ws);
    }

    public static void delete(PgWorkspace ws, String className) {
        String sql = String.format("delete from %s where lower(%s)=?",
                new StringBuilder().append(ws.metaSchema).append(".").append(TABLE_NAME).toString(), CLASS_NAME_COLUMN);
        ws.excuteSql(sql, className.toLowerCase());
    }

    public SpatialRefMetadata() {
    }

    /**
     * Only the SRS type decides the value, and only Geographic gets the finer precision.
     */
    protected static double computeTolerance(ISpatialReferenceSystem sr) {
        double xyPrecision = 0.001;
        if (sr != null && sr.getType() == SpatialReferenceSystemType.Geographic) {
            xyPrecision = 0.00000001;
        }
        return xyPrecision;
    }

    /**
     * 取得类名
     *
     * @return 类名
     */
    public String getClassName() {
        return this.className;
    }

    /**
     * 设置类名
     *
     * @param className 类名
     */
    public void setClassName(final String className) {
        this.className = className;
    }

    /**
     * 取得空间参考SRID
     * <p>空间参考SRID</p>
     *
     * @return 空间参考SRID
     */
    public Integer getSrid() {
        return this.srid;
    }

    /**
     * 取得WKT
     * <p>空间参考WKT</p>
     *
     * @return WKT
     */
    public String getWkt() {
        return this.wkt;
    }

    /**
     * 取得分辨率
     *
     * @return 分辨率
     */
    public Double getResolution() {
        return this.resolution;
    }

    /**
     * 取得容差
     *
     * @return 容差
     */
    public Double getTolerance() {
        return this.tolerance;
    }

    /**
     * 设置空间参考SRID
     * <p>空间参考SRID</p>
     *
     * @param srid 空间参考SRID
     */
    public void setSrid(final Integer srid) {
        this.srid = srid;
    }

    /**
     * 设置WKT
     * <p>空间参考WKT</p>
     *
     * @param wkt WKT
     */
    public void setWkt(final String wkt) {
        this.wkt = wkt;
    }

    /**
     * 设置分辨率
     *
     * @param resolution 分辨率
     */
    public void setResolution(final Double resolution) {
        this.resolution = resolution;
    }

    /**
     * 设置容差
     *
     * @param tolerance 容差
     */
    public void setTolerance(final Double tolerance) {
        this.tolerance = tolerance;
    }

    /**
     * Compares all five fields null-safely, using Double.equals for resolution and tolerance.
     * canEqual lets a subclass refuse equality so the relation stays symmetric.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SpatialRefMetadata)) return false;
        final SpatialRefMetadata other = (SpatialRefMetadata) o;
        if (!other.canEqual(this)) return false;
        final Integer this$srid = this.getSrid();
        final Integer other$srid = other.getSrid();
        if (this$srid == null ? other$srid != null : !this$srid.equals(other$srid)) return false;
        final Double this$resolution = this.getResolution();
        final Double other$resolution = other.getResolution();
        if (this$resolution == null ? other$resolution != null : !this$resolution.equals(other$resolution))
            return false;
        final Double this$tolerance = this.getTolerance();
        final Double other$tolerance = other.getTolerance();
        if (this$tolerance == null ? other$tolerance != null : !this$tolerance.equals(other$tolerance)) return false;
        final Object this$className = this.getClassName();
        final Object other$className = other.getClassName();
        if (this$className == null ? other$className != null : !this$className.equals(other$className)) return false;
        final Object this$wkt = this.getWkt();
        final Object other$wkt = other.getWkt();
        if (this$wkt == null ? other$wkt != null : !this$wkt.equals(other$wkt)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SpatialRefMetadata;
    }

    @Override
    public int hashCode() {
        // Combines the same five fields as equals with multiplier 59 and 43 for nulls, so equal
        // objects produce equal hashes.
        final int PRIME = 59;
        int result = 1;
        final Integer $srid = this.getSrid();
        result = result * PRIME + ($srid == null ? 43 : $srid.hashCode());
        final Double $resolution = this.getResolution();
        result = result * PRIME + ($resolution == null ? 43 : $resolution.hashCode());
        final Double $tolerance = this.getTolerance();
        result = result * PRIME + ($tolerance == null ? 43 : $tolerance.hashCode());
        final Object $className = this.getClassName();
        result = result * PRIME + ($className == null ? 43 : $className.hashCode());
        final Object $wkt = this.getWkt();
        result = result * PRIME + ($wkt == null ? 43 : $wkt.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "PgWorkspaceMetaSpatialRef(class_name=" + this.getClassName() + ", srid=" + this.getSrid() + ", wkt=" + this.getWkt() + ", resolution=" + this.getResolution() + ", tolerance=" + this.getTolerance() + ")";
    }

    /**
     * 类名
     */
    private String className;

    /**
     * 空间参考SRID
     */
    private Integer srid;

    /**
     * WKT
     */
    private String wkt;

    /**
     * 分辨率
     */
    private Double resolution;

    /**
     * 容差
     */
    private Double tolerance;
}
