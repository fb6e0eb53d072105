/*
 * Contract for one opened data source: its lifecycle (open, close, clone), metadata
 * synchronization, dataset lookup, transactions, SQL execution and queries, and opening or
 * creating each dataset kind by name. Workspaces come from an IWorkspaceFactory. In the mdb
 * factory, openWorkspace hands back a workspace only after open() succeeds and returns null
 * otherwise. Its createWorkspace returns one with the new database already set, without calling
 * open(). The open and create methods are paired by dataset kind: feature dataset, feature class,
 * table, table view, mosaic dataset and group dataset.
 */
package com.garralin.adf.gis.geodb;

import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.geodb.cursor.ICursor;
import com.garralin.adf.gis.geodb.field.IFields;
import com.garralin.adf.gis.raster.info.PixelDataType;

import java.util.List;
import java.util.Map;

/**
 * 要素工作空间接口：一个数据库或文件数据源
 */
public interface IFeatureWorkspace {

    /**
     * 连接字符串
     */
    String getConnectionString();

    /**
     * 所属的工作空间工厂
     */
    IWorkspaceFactory getWorkspaceFactory();

    /**
     * 是否已打开
     */
    boolean getOpened();

    /**
     * 打开工作空间
     *
     * @return true:成功
     */
    boolean open();

    /**
     * 关闭工作空间
     */
    void close();

    /**
     * 复制工作空间(重新打开的新连接)
     */
    IFeatureWorkspace clone();

    /**
     * 同步工作空间下的数据集(元数据)
     */
    void synchronize();

    /**
     * 同步一个数据集(元数据)
     *
     * @param datasetName 数据集名称
     */
    void synchronizeDataset(String datasetName);

    /**
     * 所有顶层数据集
     */
    List<IGeoDataset> getDatasets();

    /**
     * 指定类型的数据集
     */
    List<IGeoDataset> getDatasets(GeoDatasetType... types);

    /**
     * 指定类型的数据集名称
     */
    List<String> getDatasetNames(GeoDatasetType type);

    /**
     * 数据集是否存在
     */
    boolean datasetExist(String name);

    /**
     * 按名称打开数据集
     */
    IGeoDataset openGeoDataset(String name);

    /**
     * 是否在事务中
     */
    boolean getInTransaction();

    /**
     * The transaction calls go together with getInTransaction, which reports whether one is in
     * progress.
     */
    void beginTransaction();

    void commitTransaction();

    void rollbackTransaction();

    /**
     * 执行SQL，返回影响的记录数
     */
    int excuteSql(String sql);

    /**
     * The variadic form takes the statement's arguments beside the SQL text.
     */
    int excuteSql(String sql, Object... args);

    /**
     * 执行查询SQL，返回游标
     */
    ICursor excuteQuerySql(String sql);

    ICursor excuteQuerySql(String sql, Object... args);

    /**
     * 查询第一行第一列
     */
    Object queryScalar(String sql, Object... args);

    /**
     * 查询第一行，无记录时为null
     */
    Map<String, Object> queryOne(String sql, Object... args);

    /**
     * 查询所有行
     */
    List<Map<String, Object>> queryList(String sql, Object... args);

    /**
     * 查询是否有记录
     */
    boolean dataExist(String sql, Object... args);

    /**
     * Like the other open methods, this takes a dataset name.
     */
    IFeatureDataset openFeatureDataset(String name);

    /**
     * The spatial reference given here is the one the new dataset reports through
     * getSpatialReferenceSystem.
     */
    IFeatureDataset createFeatureDataset(String name, ISpatialReferenceSystem spatialReferenceSystem);

    IFeatureClass openFeatureClass(String name);

    /**
     * 创建要素类
     *
     * @param name           名称(可带所属数据集，如 数据集/要素类)
     * @param fields         字段
     * @param featureType    要素类型
     * @param shapeFieldName 几何字段名
     * @param subtypeName    子类型字段名
     */
    IFeatureClass createFeatureClass(String name, IFields fields, FeatureType featureType, String shapeFieldName, String subtypeName);

    ITable openTable(String name);

    ITable createTable(String name, IFields fields);

    ITableView openTableView(String name);

    /**
     * 创建视图
     *
     * @param name 视图名称
     * @param sql  视图的查询语句
     */
    ITableView createTableView(String name, String sql);

    IMosaicDataset openMosaicDataset(String name);

    /**
     * A mosaic dataset also takes a band count and a PixelDataType for its raster cells, besides
     * fields and a spatial reference.
     */
    IMosaicDataset createMosaicDataset(String name, IFields fields, ISpatialReferenceSystem spatialReferenceSystem, int bandCount, PixelDataType pixelDataType);

    IGroupDataset openGroupDataset(String name);

    /**
     * A group dataset is created with only a name and an alias, with no fields or spatial
     * reference.
     */
    IGroupDataset createGroupDataset(String name, String aliasName);
}
