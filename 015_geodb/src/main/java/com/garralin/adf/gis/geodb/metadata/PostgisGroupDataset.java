/*
 * Models a group dataset, a metadata-level folder that can hold both feature classes and plain
 * tables in a PostGIS workspace. It carries no spatial reference, so createFeatureClass only
 * checks that the named shape field exists before the workspace creates the class. createTable and
 * delete each run inside a workspace transaction and call rollbackTransaction on failure. Count
 * and size return zero.
 */
package com.garralin.adf.gis.geodb.metadata;

import com.garralin.adf.gis.geodb.FeatureType;
import com.garralin.adf.gis.geodb.GeoDataset;
import com.garralin.adf.gis.geodb.GeoDatasetType;
import com.garralin.adf.gis.geodb.IFeatureClass;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.IGroupDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.geodb.field.FieldType;
import com.garralin.adf.gis.geodb.field.GeometryField;
import com.garralin.adf.gis.geodb.field.IField;
import com.garralin.adf.gis.geodb.field.IFields;

import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据集分组。
 */
class PostgisGroupDataset extends GeoDataset implements IGroupDataset{
    private static final Logger log = LoggerFactory.getLogger(PostgisGroupDataset.class);
    /**
     * 数据集全称
     */
    protected String fullName;

    /**
     * 工作空间
     */
    protected PgWorkspace workspace;

    /**
     * 构造函数
     *
     * @param workspace 工作空间
     * @param name      数据集名称
     * @param aliasName 别名
     */
    protected PostgisGroupDataset(IFeatureWorkspace workspace, String name, String aliasName) {
        super(workspace, name, aliasName);
        this.fullName = name;
        this.type = GeoDatasetType.GroupDataset;
        // The cast requires a PgWorkspace, whose metadata table, table builder and transactions
        // the other methods use.
        this.workspace = (PgWorkspace)workspace;
    }

    /**
     * 获取数据集全称。
     */
    @Override
    public String getFullName() {
        return this.fullName;
    }

    /**
     * 设置数据集全称。
     *
     * @param fullName 数据集全称。
     */
    protected void setFullName(String fullName) {
        this.fullName = fullName;
    }
    /**
     * 保存子元素（要素类/表....）列表。
     *
     * @param subsets 元素（要素类/表）列表。
     */
    protected void setSubsets(List<IGeoDataset> subsets) {
        this.subsets = subsets;
    }

    @Override
    public boolean canDelete() {
        return true;
    }

    /**
     * 删除数据集。
     *
     * @return 成功失败标识。
     */
    @Override
    public boolean delete() {
        try{
            workspace.beginTransaction();
            // Each child, which must be a PgTable, is dropped before the group's metadata row is
            // removed; any exception is logged, rolled back and reported as false.
            if (this.getSubsets() != null) {
                for (IGeoDataset dataset : this.getSubsets()) {
                    ((PgTable) dataset).dropTable();
                }
            }
            workspace.metaTable.deleteDataset(this);
            workspace.commitTransaction();
            return true;
        }
        catch (Exception e){
            log.error(this.getFullName() + "\u8981\u7d20\u6570\u636e\u96c6\u5220\u9664\u5931\u8d25", e);
            workspace.rollbackTransaction();
            return false;
        }
    }

    /**
     * 修改数据集别名。
     *
     * @param newAliasName 数据集别名。
     * @return 成功失败标识。
     */
    @Override
    public boolean alterAliasName(String newAliasName) {
        // The in-memory alias changes only after the metadata rename succeeds.
        if (workspace.metaTable.renameDataset(this, newAliasName))
        {
            aliasName = newAliasName;
            return true;
        }
        return false;
    }

    /**
     * 获取数据集拥有的数据条数。
     *
     * @return 数据条数。
     */
    @Override
    public Long getDataCount() {
        return 0L;
    }

    /**
     * 获取数据集占用的数据空间大小。
     *
     * @return 数据大小（单位：字节）。
     */
    @Override
    public Long getDataSize() {
        return 0L;
    }

    /**
     * 创建数据集的子要素类。
     *
     * @param name         要素类名称。
     * @param fields       字段对象。
     * @param eType        要素类型。
     * @param shapeField   Shape字段名称
     * @param subtypeName  子类型字段名称。
     */
    @Override
    public IFeatureClass createFeatureClass(String name, IFields fields, FeatureType eType, String shapeField, String subtypeName) {
        // The shape field is matched by name ignoring case and cast to GeometryField; no spatial
        // reference comparison is made here.
        GeometryField field = (GeometryField) Arrays.stream(fields.toArray()).filter(f-> f.getName().equalsIgnoreCase(shapeField)).findFirst().orElse(null);
        if(field==null) {
            throw new RuntimeException("\u4e0d\u5305\u542b\u51e0\u4f55\u5b57\u6bb5\uff01");
        }
        return workspace.createFeatureClassIn(name, fields, eType, shapeField, subtypeName,this);
    }

    @Override
    public ITable createTable(String name, IFields fields) {
        try {
            workspace.beginTransaction();
            // The first field of type OID, or null if there is none, is passed to buildTable as
            // the key field.
            IField field = Arrays.stream(fields.toArray()).filter(f->f.getFieldType()==FieldType.OID).findFirst().orElse(null);
            ITable table = workspace.buildTable(name, fields, field, this);
            // The metadata registration shares the transaction with the table creation, so both
            // are committed together.
            workspace.metaTable.saveDataset(table);
            workspace.commitTransaction();
            return table;
        }
        catch (Exception e){
            // Unlike delete, a failure here is rethrown after the rollback rather than turned into
            // a return value.
            workspace.rollbackTransaction();
            throw e;
        }
    }
}
