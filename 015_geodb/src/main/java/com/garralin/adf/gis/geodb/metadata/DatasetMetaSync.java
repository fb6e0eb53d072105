/*
 * Reconciles the workspace's dataset metadata with the tables that actually exist in the
 * PostgreSQL database. The cleaning methods work in two phases. First they walk the stored class
 * metadata and delete entries whose tables are gone. Then they pass each live table-info row to
 * syncDataset. syncDataset builds a dataset from one row, creates metadata when none exists, and
 * otherwise patches the class, geometry, spatial-reference and field records only where stored
 * values differ. registerDataset and the two lookup methods choose one row from queryTableInfos
 * and sync it; when no row comes back, they delete the metadata stored under that name.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.basic.geometry.GeometryType;
import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.ITableMaterializedView;
import com.garralin.adf.gis.geodb.ITableView;
import com.garralin.adf.gis.geodb.RegisterDatasetParams;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DatasetMetaSync {
    private static final Logger log = LoggerFactory.getLogger(DatasetMetaSync.class);
    /**
     * Workspace used by every instance method for queries, the meta table, and the system schema
     * and table name sets; set once in the constructor.
     */
    private final PgWorkspace pgWorkspace;

    public DatasetMetaSync(PgWorkspace ws) {
        this.pgWorkspace = ws;
    }

    /**
     * Full-database pass. Stale metadata is pruned first, then every non-system table is synced,
     * so records for dropped tables are removed before the rebuild starts.
     */
    public void cleanMetadata() {
        //修正元数据
        for (PgClassMetadata metadata : PgClassMetadata.findAll(pgWorkspace)) {
            // Feature, group and mosaic datasets are skipped, so they are never removed by the
            // system-name or table-existence checks below.
            if (metadata.getDatasetType() == GeoDatasetType.FeatureDataset
                    || metadata.getDatasetType() == GeoDatasetType.GroupDataset
                    || metadata.getDatasetType() == GeoDatasetType.MosaicDataset) {
                continue;
            }
            QualifiedName dbname = new QualifiedName(metadata.getClassName(), true);
            // Entries that live in a system schema or name a system table are deleted. The loop
            // does not continue afterwards, so the existence check below still runs for the same
            // entry.
            if (pgWorkspace.systemSchemas.contains(dbname.schemaName)
                    || pgWorkspace.systemTables.contains(dbname.objectName)) {
                pgWorkspace.metaTable.deleteDatasetByName(metadata.getClassName());
                log.info("删除元数据：" + metadata.getClassName());
            }

            if (!pgWorkspace.tableExists(dbname.schemaName, dbname.objectName, true)) {
                pgWorkspace.metaTable.deleteDatasetByName(metadata.getClassName());
                log.info("删除元数据：" + metadata.getClassName());
            }
        }

        // Second phase: lists table infos with no schema or table filter. Each map supplies
        // table_schema, table_name and f_geometry_column, which is null for tables without
        // geometry.
        for (Map<String, Object> info : pgWorkspace.queryTableInfos(null, null, false)) {
            // Only system table names are filtered in this loop; system schemas are not checked
            // here, unlike in cleanSchemaMetadata.
            if (pgWorkspace.systemTables.contains(info.get("table_name").toString())) {
                continue;
            }
            String schemaName = info.get("table_schema").toString();
            String tableName = info.get("table_name").toString();

            String sqlName;
            // A table can appear in several rows. When metadata already records a shape field for
            // it, only the row whose f_geometry_column matches that field, ignoring case, is
            // synced. For example, with recorded shape geom, a row for column geom2 is skipped.
            // Rows with no geometry column, and tables with no recorded shape field, always go
            // through.
            if (info.get("f_geometry_column") == null) {
                //do nothing
            } else {
                sqlName = QualifiedName.stripPublicSchema(schemaName + "." + tableName);
                String shapeFieldName = PgWorkspaceMetaField.queryShapeFieldName(pgWorkspace, sqlName);
                if (shapeFieldName == null
                        || shapeFieldName.equalsIgnoreCase(info.get("f_geometry_column").toString())) {
                    //do nothing
                } else {
                    continue;
                }
            }

            // syncDataset logs its own failures and returns null, so one broken table does not
            // stop the loop.
            syncDataset(pgWorkspace, info);
        }
    }

    /**
     * Same two phases as cleanMetadata, limited to one schema. It does not delete metadata for
     * system tables; system schemas and tables are only skipped during syncing. schemaName must be
     * non-null because it is dereferenced in the comparison.
     */
    public void cleanSchemaMetadata(String schemaName) {
        //修正元数据
        for (PgClassMetadata m : PgClassMetadata.findAll(pgWorkspace)) {
            if (m.getDatasetType() == GeoDatasetType.FeatureDataset
                    || m.getDatasetType() == GeoDatasetType.GroupDataset
                    || m.getDatasetType() == GeoDatasetType.MosaicDataset) {
                continue;
            }
            QualifiedName dbname = new QualifiedName(m.getClassName(), true);
            // The schema comparison is exact and case-sensitive, so an entry whose schema differs
            // only in case is left untouched.
            if (schemaName.equals(dbname.schemaName)) {
                if (!pgWorkspace.tableExists(dbname.schemaName, dbname.objectName, true)) {
                    pgWorkspace.metaTable.deleteDatasetByName(m.getClassName());
                    log.info("删除元数据：" + m.getClassName());
                }
            }
        }

        for (Map<String, Object> info : pgWorkspace.queryTableInfos(schemaName, null, false)) {
            if (pgWorkspace.systemSchemas.contains(info.get("table_schema").toString())) {
                continue;
            }
            if (pgWorkspace.systemTables.contains(info.get("table_name").toString())) {
                continue;
            }
            String tableSchemaName = info.get("table_schema").toString();
            String tableName = info.get("table_name").toString();

            String sqlName;
            // Same shape-field filter as in cleanMetadata: rows for a geometry column other than
            // the recorded shape field are skipped.
            if (info.get("f_geometry_column") == null) {
                //do nothing
            } else {
                sqlName = QualifiedName.stripPublicSchema(tableSchemaName + "." + tableName);
                String shapeFieldName = PgWorkspaceMetaField.queryShapeFieldName(pgWorkspace, sqlName);
                if (shapeFieldName == null
                        || shapeFieldName.equalsIgnoreCase(info.get("f_geometry_column").toString())) {
                } else {
                    continue;
                }
            }

            syncDataset(pgWorkspace, info);
        }
    }

    /**
     * Registers one existing table, then applies the overrides in params to its metadata. The
     * table is resolved from queryTableInfos and synced, which creates metadata when missing. The
     * stored record is then re-read and changed for parent dataset, feature type, reference scale
     * and OID field. When no table info is found, metadata under schema.table is deleted and
     * nothing is registered.
     */
    public void registerDataset(RegisterDatasetParams params) {
        QualifiedName dbname = new QualifiedName(params.getDatasetName(), true);
        String table_schema = dbname.schemaName;
        String table_name = dbname.objectName;
        List<Map<String, Object>> infoList = pgWorkspace.queryTableInfos(table_schema, table_name, true);
        if (infoList.size() > 0) {
            //根据shapeFiledName进一步定位
            Map<String, Object> info = null;
            // Takes the first row whose table_name matches exactly and, when a shape field name is
            // given, whose geometry column equals it ignoring case. For example, shape field GEOM
            // selects the row with f_geometry_column geom. If no row fits, the first row of the
            // list is used.
            for (final Map<String, Object> it : infoList) {
                if (!it.get("table_name").toString().equals(table_name)) {
                    continue;
                }
                if (params.getShapeFieldName() != null) {
                    String shapeName = it.get("f_geometry_column") == null ? null : it.get("f_geometry_column").toString();
                    if (!params.getShapeFieldName().equalsIgnoreCase(shapeName)) {
                        continue;
                    }
                }
                info = it;
                break;
            }

            if (info == null) {
                info = infoList.get(0);
            }

            //注册数据集（此方法会自动创建元数据）
            IGeoDataset ds = DatasetMetaSync.syncDataset(pgWorkspace, info);
            if (ds != null) {
                // The record is looked up by the synced dataset's SQL name, so it finds the
                // metadata that syncDataset just created or checked.
                String className = QualifiedName.getSqlNameOf(ds);
                PgClassMetadata metadata = PgClassMetadata.findByName(pgWorkspace, className);
                if (metadata != null) {
                    //需要进一步判断一些数据是否需要调整
                    //判断父级是否需要变更
                    if (params.getParentDatasetName() != null) {
                        metadata.setDatasetName(params.getParentDatasetName());
                    }

                    //判断图层类型是否需要变更
                    if (params.getFeatureType() != FeatureType.Unknown) {
                        metadata.setFeatureType(params.getFeatureType());
                    }

                    //判断比例尺是否需要变更
                    if (params.getReferenceScale() != null) {
                        metadata.setScale(params.getReferenceScale());
                    }

                    {
                        //oid字段定义变了，需要将属性上的类型进行修正
                        if (params.getOidFieldName() != null
                                && !stringsEqual(params.getOidFieldName(), metadata.getOidName(), true)) {
                            metadata.setOidName(params.getOidFieldName());
                            if (ds instanceof ITable) {
                                for (IField field : ((ITable) ds).getFields()) {
                                    if (field.getFieldType() != FieldType.OID
                                            && stringsEqual(params.getOidFieldName(), field.getName(), true)) {
                                        field.setFieldType(FieldType.OID);
                                        PgWorkspaceMetaField.updateField(pgWorkspace, className,
                                                field, false);
                                    } else if (field.getFieldType() == FieldType.OID
                                            && !stringsEqual(params.getOidFieldName(), field.getName(), true)) {
                                        field.setFieldType(FieldType.Unknown);
                                        PgWorkspaceMetaField.updateField(pgWorkspace, className,
                                                field, false);
                                    }
                                }
                            }
                        }
                    }

                    // One update writes all the record-level overrides collected above; field
                    // changes were already saved one by one.
                    metadata.update(pgWorkspace);
                }
            }
        } else {
            //删除无效元数据
            pgWorkspace.metaTable.deleteDatasetByName(table_schema + "." + table_name);
            log.info("删除元数据：" + table_schema + "." + table_name);
        }
    }

    /**
     * Resolves and syncs one table without regard to its geometry column, taking the first
     * exact-name row or else the first row. Returns null after deleting metadata for
     * schema.tableName when no row comes back, and also returns null when syncing fails.
     */
    public IGeoDataset getDataset(String schemaName, String tableName) {
        List<Map<String, Object>> infoList = pgWorkspace.queryTableInfos(schemaName, tableName, true);

        if (infoList.size() > 0) {
            //根据表名进一步定位
            Map<String, Object> info = null;
            for (Map<String, Object> it : infoList) {
                if (!it.get("table_name").toString().equals(tableName)) {
                    continue;
                }
                info = it;
                break;
            }
            if (info == null) {
                info = infoList.get(0);
            }
            return syncDataset(pgWorkspace, info);
        } else {
            //删除无效元数据
            pgWorkspace.metaTable.deleteDatasetByName(schemaName + "." + tableName);
            log.info("删除元数据：" + schemaName + "." + tableName);
            return null;
        }
    }

    /**
     * Like getDataset, but a non-null shapeField selects the row whose geometry column equals it
     * ignoring case. A null shapeField takes the first exact-name row, and the first row is the
     * fallback in both cases.
     */
    public IGeoDataset getDatasetByShapeField(String schemaName, String tableName, String shapeField) {
        List<Map<String, Object>> infoList = pgWorkspace.queryTableInfos(schemaName, tableName, true);

        if (infoList.size() > 0) {
            //根据shapeFiledName进一步定位
            Map<String, Object> info = null;
            for (Map<String, Object> it : infoList) {
                if (!it.get("table_name").toString().equals(tableName)) {
                    continue;
                }
                if (shapeField == null) {
                    info = it;
                    break;
                }
                String shapeName = it.get("f_geometry_column") == null ? null : it.get("f_geometry_column").toString();
                if (shapeField.equalsIgnoreCase(shapeName)) {
                    info = it;
                    break;
                }
            }
            if (info == null) {
                info = infoList.get(0);
            }
            return syncDataset(pgWorkspace, info);
        } else {
            //删除无效元数据
            pgWorkspace.metaTable.deleteDatasetByName(schemaName + "." + tableName);
            log.info("删除元数据：" + schemaName + "." + tableName);
            return null;
        }
    }

    /**
     * 根据地理数据库内部管理表构建数据集对象
     *
     * @param tableInfo 表信息
     * @return 构建的数据集
     */
    private static synchronized IGeoDataset syncDataset(PgWorkspace pgWorkspace, Map<String, Object> tableInfo) {
        // Static and synchronized on the class, so concurrent syncs from any instance run one at a
        // time. Each branch below compares stored values with the live dataset, sets metaChange on
        // any difference, and writes the class record only when something changed.
        String schemaName = tableInfo.get("table_schema").toString();
        String tableName = tableInfo.get("table_name").toString();

        // Any exception is logged with schema.table and becomes a null return, which callers
        // handle the same way as an unbuildable table.
        try {
            IGeoDataset dataset = pgWorkspace.buildDataset(tableInfo, true);
            if (dataset == null) {
                return null;
            }

            String className = QualifiedName.getSqlNameOf(dataset);
            PgClassMetadata metadata = PgClassMetadata.findByName(pgWorkspace, className);
            // A first sight of this class: any record under the name is deleted, fresh metadata is
            // saved, and the method returns before the field, geometry and spatial-reference steps
            // below.
            if (metadata == null) {
                pgWorkspace.metaTable.deleteDatasetByName(className);
                pgWorkspace.metaTable.saveDataset(dataset);
                return dataset;
            }

            boolean metaChange = false;
            //表名不匹配命名模式时记录实际的表名
            boolean flag = MetadataCatalog.namePattern.matcher(tableName).matches();
            if (!flag) {
                String tempTableName = schemaName + "." + tableName;
                //更新sqlName
                if (!tempTableName.equals(metadata.getTableName())) {
                    metadata.setTableName(tempTableName);
                    metaChange = true;
                }
            }

            switch (dataset.getType()) {
                case Table:
                    ITable table = (ITable) dataset;

                    if (metadata.getDatasetType() != GeoDatasetType.Table) {
                        metadata.setDatasetType(GeoDatasetType.Table);
                        metaChange = true;
                    }
                    // OID names are compared ignoring case. A null live OID name overwrites only a
                    // non-empty stored name; for example, stored "" against live null counts as no
                    // change.
                    if (!stringsEqual(metadata.getOidName(), table.getOidFieldName(), true)) {
                        if (table.getOidFieldName() != null || metadata.getOidName().length() != 0) {
                            metadata.setOidName(table.getOidFieldName());
                            metaChange = true;
                        }
                    }

                    if (metaChange) {
                        metadata.update(pgWorkspace);
                    }

                    // Fields are synced on every call, whether or not the record changed; tables
                    // pass no main shape field.
                    syncFields(pgWorkspace, className, Arrays.asList(table.getFields().toArray()), null);
                    break;
                case TableView:
                    ITableView tableView = (ITableView) dataset;

                    // Materialized views are written with class type 9 instead of the TableView
                    // code, while the stored dataset type stays TableView. Views update only their
                    // class record, with no field, geometry or spatial-reference sync.
                    int classType = PgClassMetadata.toClassType(GeoDatasetType.TableView);
                    if (dataset instanceof ITableMaterializedView) {
                        classType = 9;
                    }

                    if (metadata.getDatasetType() != GeoDatasetType.TableView) {
                        metadata.setDatasetType(GeoDatasetType.TableView);
                        metaChange = true;
                    }
                    if (metadata.getFeatureType() != tableView.getFeatureType()) {
                        metadata.setFeatureType(tableView.getFeatureType());
                        metaChange = true;
                    }
                    // The view's definition SQL is kept in the reserved column and compared
                    // ignoring case.
                    if (!stringsEqual(metadata.getReserved(), tableView.getDefinitionSql(), true)) {
                        metadata.setReserved(tableView.getDefinitionSql());
                        metaChange = true;
                    }

                    if (metaChange) {
                        metadata.update(pgWorkspace, classType);
                    }
                    break;
                case FeatureClass:
                    IFeatureClass featureClass = (IFeatureClass) dataset;
                    if (metadata.getDatasetType() != featureClass.getType()) {
                        metadata.setDatasetType(featureClass.getType());
                        metaChange = true;
                    }
                    if (!stringsEqual(metadata.getOidName(), featureClass.getOidFieldName(), true)) {
                        if (featureClass.getOidFieldName() != null || metadata.getOidName().length() != 0) {
                            metadata.setOidName(featureClass.getOidFieldName());
                            metaChange = true;
                        }
                    }
                    // An Annotation feature type in metadata is never overwritten, and an Unknown
                    // live feature type never replaces a stored one.
                    if (metadata.getFeatureType() != FeatureType.Annotation
                            && metadata.getFeatureType() != featureClass.getFeatureType()
                            && featureClass.getFeatureType() != FeatureType.Unknown) {
                        metadata.setFeatureType(featureClass.getFeatureType());
                        metaChange = true;
                    }

                    if (metaChange) {
                        metadata.update(pgWorkspace);
                    }

                    //小类型可能变了，也可能第一次加载
                    PgWorkspaceMetaGeom metaGeom = PgWorkspaceMetaGeom.query(pgWorkspace, className);
                    if (metaGeom == null) {
                        metaGeom = new PgWorkspaceMetaGeom();
                        metaGeom.setClass_name(className);
                        metaGeom.setCoordinate_type(featureClass.getCoordinateType());
                        metaGeom.setGeometry_type(featureClass.getGeometryType());
                        metaGeom.insert(pgWorkspace);
                    } else {
                        // metaChange is reused and reset because the class record was already
                        // written above.
                        metaChange = false;
                        if (metaGeom.getCoordinate_type() != featureClass.getCoordinateType()) {
                            metaGeom.setCoordinate_type(featureClass.getCoordinateType());
                            metaChange = true;
                        }
                        if (!isSameGeometryType(metaGeom.getGeometry_type(), featureClass.getGeometryType())) {
                            if (featureClass.getGeometryType() != GeometryType.Unknown) {
                                metaGeom.setGeometry_type(featureClass.getGeometryType());
                                metaChange = true;
                            }
                        }
                        if (metaChange) {
                            metaGeom.update(pgWorkspace);
                        }
                    }

                    // A missing row is registered from the live spatial reference, which may be
                    // null. An existing row is compared by SRID only.
                    SpatialRefMetadata serRef = SpatialRefMetadata.findByClassName(pgWorkspace, className);
                    if (serRef == null) {
                        SpatialRefMetadata.register(pgWorkspace, className, featureClass.getSpatialReferenceSystem());
                    } else {
                        metaChange = false;
                        // Outcomes of this block: no live SRS with SRID 0 changes nothing; no live
                        // SRS with SRID above 0 clears the row to SRID 0 and null WKT; a live SRS
                        // with a different SRID replaces both SRID and WKT. Equal SRIDs leave a
                        // differing WKT, resolution and tolerance unchanged.
                        if (featureClass.getSpatialReferenceSystem() != null || serRef.getSrid() != 0) {
                            if (featureClass.getSpatialReferenceSystem() == null && serRef.getSrid() > 0) {
                                //sr有变化 删除
                                serRef.setSrid(0);
                                serRef.setWkt(null);
                                metaChange = true;
                            } else {
                                if (featureClass.getSpatialReferenceSystem().getSrid() != serRef.getSrid()) {
                                    serRef.setSrid(featureClass.getSpatialReferenceSystem().getSrid());
                                    serRef.setWkt(featureClass.getSpatialReferenceSystem().getWkt());
                                    metaChange = true;
                                }
                            }
                        }

                        if (metaChange) {
                            serRef.update(pgWorkspace);
                        }
                    }

                    // Passing the shape field name lets syncFields flag that one field as the main
                    // shape.
                    syncFields(pgWorkspace, className, Arrays.asList(featureClass.getFields().toArray()), featureClass.getShapeFieldName());
                    break;
            }

            return dataset;
        } catch (Exception ex) {
            log.error(schemaName + "." + tableName + "同步异常", ex);
            return null;
        }
    }

    /**
     * Diffs stored fields against live fields by name, ignoring case. Stored names missing from
     * the live list are deleted, live names missing from storage are inserted, and matching names
     * are updated only when isFieldEquivalent fails or the main-shape flag differs. The flag is
     * true only for the field equal to mainShapeFieldName; with a null name, no field is flagged.
     */
    private static void syncFields(PgWorkspace ws, String className, List<IField> fields, String mainShapeFieldName) {
        List<IField> dbFields = PgWorkspaceMetaField.queryFields(ws, className);
        //找出要删除的字段
        for (IField dbf : dbFields) {
            if (fields.stream().filter(c -> c.getName().equalsIgnoreCase(dbf.getName())).findFirst().orElse(null) == null) {
                PgWorkspaceMetaField.deleteField(ws, className, dbf.getName());
                continue;
            }
        }
        //找出要新增或修改的字段
        for (IField nf : fields) {
            IField dbf = dbFields.stream().filter(c -> c.getName().equalsIgnoreCase(nf.getName())).findFirst().orElse(null);
            if (dbf == null) {
                PgWorkspaceMetaField.insertField(ws, className, nf, nf.getName().equalsIgnoreCase(mainShapeFieldName));
                continue;
            }
            // A stored field counts as the shape field when it was read back as a GeometryField.
            boolean dbIsShape = dbf instanceof GeometryField;
            boolean newIsShape = nf.getName().equalsIgnoreCase(mainShapeFieldName);
            if (isFieldEquivalent(dbf, nf) && dbIsShape == newIsShape) {
                continue;
            }
            //以数据库字段大小写为准
            nf.setName(dbf.getName());
            PgWorkspaceMetaField.updateField(ws, className, nf, nf.getName().equalsIgnoreCase(mainShapeFieldName));
        }
    }

    /**
     * Compares alias, type, nullability, default value and, for String and Decimal, length and
     * scale. As a side effect, a live alias that is null, empty or equal to the field name is
     * replaced by the stored alias and does not count as a difference. For example, live field
     * width with alias width against stored alias "Road width" passes this check and takes "Road
     * width".
     */
    private static boolean isFieldEquivalent(IField dbFld, IField newFld) {
        if (dbFld == null || newFld == null) {
            return false;
        }

        if (!dbFld.getAliasName().equals(newFld.getAliasName())) {
            if (newFld.getName().equalsIgnoreCase(newFld.getAliasName())
                    || newFld.getAliasName() == null || newFld.getAliasName().length() == 0) {
                newFld.setAliasName(dbFld.getAliasName());
            } else {
                return false;
            }
        }
        if (!dbFld.getFieldType().equals(newFld.getFieldType())) {
            return false;
        }
        if (!dbFld.getNullable().equals(newFld.getNullable())) {
            return false;
        }
        if (dbFld.getFieldType() == FieldType.String || dbFld.getFieldType() == FieldType.Decimal) {
            if (!dbFld.getLength().equals(newFld.getLength())) {
                return false;
            }

            // Scale is checked in both directions, so one side null and the other set counts as a
            // difference, while both null passes.
            if (dbFld.getScale() != null && !dbFld.getScale().equals(newFld.getScale())) {
                return false;
            }
            if (newFld.getScale() != null && !newFld.getScale().equals(dbFld.getScale())) {
                return false;
            }
        }

        // Default values must be both null or both present and equal.
        if (dbFld.getDefaultValue() != null || newFld.getDefaultValue() != null) {
            if (dbFld.getDefaultValue() == null || newFld.getDefaultValue() == null) {
                return false;
            }

            if (!dbFld.getDefaultValue().equals(newFld.getDefaultValue())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Two geometry types count as the same when they are identical or when
     * FeatureType.getByGeometryType maps both to the same feature type.
     */
    private static boolean isSameGeometryType(GeometryType geometryType1, GeometryType geometryType2) {
        if (geometryType1 == geometryType2) {
            return true;
        }

        FeatureType ft1 = FeatureType.getByGeometryType(geometryType1);
        FeatureType ft2 = FeatureType.getByGeometryType(geometryType2);
        if (ft1 == ft2) {
            return true;
        }

        return false;
    }

    /**
     * Null-safe string comparison: two nulls are equal, a single null is not, and otherwise the
     * strings are compared with or without case as requested.
     */
    private static boolean stringsEqual(String a, String b, boolean ignoreCase) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }

        if (ignoreCase) {
            return a.equalsIgnoreCase(b);
        } else {
            return a.equals(b);
        }
    }
}
