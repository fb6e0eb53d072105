/*
 * Computes row counts and data sizes for datasets and stores each result as a DsStatistic row,
 * deleting any earlier row with the same id first. Whole-source runs start in dataSourceStatistic,
 * or in its async wrapper, which copies the caller's login user onto the pool thread. They branch
 * by store type into the geodatabase, datum/model or tile path. Each path opens one workspace or
 * tile source, walks its datasets and closes the source in a finally block. datasetStatistic
 * handles a single dataset by reusing the same per-dataset methods. A static synchronized list of
 * data source keys, shared by every instance, marks sources currently being counted so that a
 * second run on the same key is rejected or skipped.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.dto.user.LoginUserInfo;
import com.garralin.adf.dms.config.util.ThreadLocalUtil;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.dao.DsStatisticDao;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datum.DatumDatabaseDTO;
import com.garralin.adf.dms.datasource.entity.DsStatistic;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.DataSourceStatisticService;
import com.garralin.adf.dms.datasource.service.DatumDatabaseService;
import com.garralin.adf.dms.datasource.service.TileDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.dms.datasource.util.GeoDatabaseUtil;
import com.garralin.adf.dms.datasource.util.GeoDatasetUtil;
import com.garralin.adf.gis.geodb.IFeatureWorkspace;
import com.garralin.adf.gis.geodb.IGeoDataset;
import com.garralin.adf.gis.geodb.ITable;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * @description 数据集统计信息
 */
@Service
public class DatasetStatisticServiceImpl implements DataSourceStatisticService {

    private static final Logger log = LoggerFactory.getLogger(DatasetStatisticServiceImpl.class);

    @Resource
    private DsStatisticDao statisticDao;

    @Resource
    private DataSourceManager dataSourceManager;

    @Resource
    private DatumDatabaseService datumDatabaseService;

    @Resource
    private TileDatabaseService tileDatabaseService;

    /**
     * Runs dataSourceStatisticAsync tasks, so those statistics run on pool threads, not on the
     * caller's thread.
     */
    @Resource
    private ThreadPoolTaskExecutor threadPoolTaskExecutor;

    //正在统计的数据源
    private static List<String> runningDataSourceList = Collections.synchronizedList(new ArrayList<>());

    /**
     * With an empty key, every source of the four listed store types is counted one after another
     * on this thread; a failing source is logged inside statDataSource and does not stop the rest.
     * With a key, a source already in the running list is rejected with an exception.
     * statDataSource rechecks under a lock, so a run that registers the key between these two
     * steps makes this call return silently.
     */
    @Override
    public void dataSourceStatistic(String dsKey) {
        if (StringUtil.isEmpty(dsKey)) {
            //遍历所有数据源进行统计
            List<DataStoreTypeEnum> dataStoreTypeEnums = new ArrayList<>();
            dataStoreTypeEnums.add(DataStoreTypeEnum.GeoDatabase);
            dataStoreTypeEnums.add(DataStoreTypeEnum.DatumDatabase);
            dataStoreTypeEnums.add(DataStoreTypeEnum.ModelDatabase);
            dataStoreTypeEnums.add(DataStoreTypeEnum.NoSQLDatabase);
            List<DataSourceDTO> dataSourceDTOS = dataSourceManager.listDataSourceWithPassword(dataStoreTypeEnums, null);
            dataSourceDTOS.forEach(this::statDataSource);
        } else {
            //根据数据源key进行统计
            if (runningDataSourceList.contains(dsKey)) {
                throw new RuntimeException("数据源正在执行统计");
            }
            DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(dsKey);
            statDataSource(dataSourceDTO);
        }
    }

    /**
     * Resolves the data source from the dataset id and dispatches by store type. Returns the
     * stored statistic, or null when nothing was stored: a group or feature dataset, a NoSQL
     * source that is not MongoDB, or a missing tile dataset. Unlike whole-source runs, this
     * neither checks nor registers the running list, and exceptions reach the caller.
     */
    @Override
    public DsStatistic datasetStatistic(String datasetId) {
        if (StringUtil.isEmptyOrWhiteSpace(datasetId)) {
            throw new RuntimeException("请指定要统计的数据集！");
        }
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(nameInfo.getDsKey());
        switch (DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType())) {
            case GeoDatabase:
                //地理数据库，统计指定数据集
                IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
                try {
                    // Group and feature datasets still have their subsets stored by
                    // statGeoDataset, but this call then returns null.
                    IGeoDataset geoDataset = featureWorkspace.openGeoDataset(nameInfo.getName());
                    return statGeoDataset(dataSourceDTO, geoDataset);
                } finally {
                    if (featureWorkspace != null) {
                        featureWorkspace.close();
                    }
                }
            case DatumDatabase:
            case ModelDatabase:
                // Datum and model sources are counted in the geodatabase they reference, not in
                // the source itself. The cast requires getDataSourceDetail to return a
                // DatumDatabaseDTO for these store types.
                IFeatureWorkspace geoWorkspace = GeoDatabaseUtil.openGeoDatabase(((DatumDatabaseDTO) dataSourceDTO).getGeoDatabase());
                try {
                    //文件数据、模型数据,统计指定数据集
                    return statDatumDataset((DatumDatabaseDTO) dataSourceDTO, geoWorkspace, datasetId);
                } finally {
                    if (geoWorkspace != null) {
                        geoWorkspace.close();
                    }
                }
            case NoSQLDatabase:
                // Only MongoDB sources are treated as tile stores; other NoSQL types break out and
                // return null.
                if (dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.MongoDB.getValue()) {
                    //瓦片数据,统计指定数据集
                    ITileDataSource tileDataSource = null;
                    try {
                        tileDataSource = tileDatabaseService.openTileDataSource(dataSourceDTO);
                        return statTileDataset(tileDataSource, datasetId);
                    } finally {
                        if (tileDataSource != null) {
                            tileDataSource.close();
                        }
                    }
                }
                break;
        }
        return null;
    }

    @Override
    public void dataSourceStatisticAsync(String dsKey) {
        // The login user lives in a ThreadLocal, so it must be read here on the caller's thread
        // and set again on the worker. It is removed in finally so that the pooled thread does not
        // carry it into its next task. An exception such as the "already running" rejection is
        // raised on the worker thread, not returned to this caller.
        LoginUserInfo userInfo = ThreadLocalUtil.getCurrentUser();
        threadPoolTaskExecutor.execute(() -> {
            if (userInfo != null) {
                ThreadLocalUtil.addCurrentUser(userInfo);
            }
            try {
                dataSourceStatistic(dsKey);
            } finally {
                if (userInfo != null) {
                    ThreadLocalUtil.removeUser();
                }
            }
        });
    }

    @Override
    public List<String> listRunningDataSource() {
        // Returns the shared list itself, not a snapshot; per the Collections.synchronizedList
        // contract, callers that iterate it must hold the list's lock.
        return runningDataSourceList;
    }

    @Override
    public List<DsStatistic> listStatistic(String dsKey) {
        return statisticDao.selectByDsKey(dsKey);
    }

    @Override
    public DsStatistic getDataStatistic(String datasetId) {
        return statisticDao.selectByPrimaryKey(datasetId);
    }

    /**
     * Each entry's dsKey, short name and type are derived from its id, replacing whatever the
     * caller set, and updateTime is set to now. Delete-then-insert replaces any existing row with
     * that id. The loop throws at the first blank id, after the entries before it have been
     * processed.
     */
    @Override
    public void saveDataStatistic(List<DsStatistic> dsStatisticList) {
        for (DsStatistic dsStatistic : dsStatisticList) {
            if (StringUtil.isEmptyOrWhiteSpace(dsStatistic.getId())) {
                throw new RuntimeException("数据集统计信息id不能为空");
            }
            DatasetNameInfo nameInfo = new DatasetNameInfo(dsStatistic.getId());
            dsStatistic.setDsKey(nameInfo.getDsKey());
            dsStatistic.setName(nameInfo.getShortName());
            dsStatistic.setType(nameInfo.getType());
            dsStatistic.setUpdateTime(new Date());
            statisticDao.deleteByPrimaryKey(dsStatistic.getId());
            statisticDao.insert(dsStatistic);
        }
    }

    private void statDataSource(DataSourceDTO dataSourceDTO) {
        // Locking on the class object makes the check and the add one atomic step; the
        // synchronized list alone only guards each call separately. A duplicate run returns
        // without doing anything.
        synchronized (getClass()) {
            if (runningDataSourceList.contains(dataSourceDTO.getKey())) {
                return;
            }
            runningDataSourceList.add(dataSourceDTO.getKey());
        }
        try {
            // If getByValue yields null, switching on it throws NullPointerException. That
            // exception is caught below and logged like any other failure, and finally still frees
            // the key.
            switch (DataStoreTypeEnum.getByValue(dataSourceDTO.getDataStoreType())) {
                case GeoDatabase:
                    //地理数据库
                    statGeoDatabase(dataSourceDTO);
                    break;
                case DatumDatabase:
                case ModelDatabase:
                    statDatumDatabase((DatumDatabaseDTO) dataSourceDTO);
                    break;
                case NoSQLDatabase:
                    statTileDatabase(dataSourceDTO);
                    break;
            }
        } catch (Exception e) {
            log.error(dataSourceDTO.getName() + " 统计失败", e);
        } finally {
            runningDataSourceList.remove(dataSourceDTO.getKey());
        }
    }

    /**
     * A failure on one dataset is logged and the loop moves on to the next; the workspace is
     * closed even if listing datasets fails.
     */
    private void statGeoDatabase(DataSourceDTO dataSourceDTO) {
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO);
        try {
            List<IGeoDataset> allDatasets = featureWorkspace.getDatasets();
            for (IGeoDataset geoDataset : allDatasets) {
                try {
                    statGeoDataset(dataSourceDTO, geoDataset);
                } catch (Exception e) {
                    log.error(dataSourceDTO.getName() + "->" + geoDataset.getFullName() + " 统计失败", e);
                }
            }
        } finally {
            featureWorkspace.close();
        }
    }

    /**
     * Recurses through group and feature datasets and returns null for them. Feature classes,
     * tables and mosaic datasets are counted and stored, and that statistic is returned. Any other
     * type returns null without storing anything.
     */
    private DsStatistic statGeoDataset(DataSourceDTO dataSourceDTO, IGeoDataset geoDataset) {
        switch (geoDataset.getType()) {
            case GroupDataset:
            case FeatureDataset:
                if (geoDataset.getSubsets() != null) {
                    for (IGeoDataset subset : geoDataset.getSubsets()) {
                        statGeoDataset(dataSourceDTO, subset);
                    }
                }
            break;
            case FeatureClass:
            case Table:
            case MosaicDataset:
                //数据量和大小
                long count;
                // Tables are counted through ITable.count with a null argument; other leaf types,
                // such as a mosaic dataset that is not an ITable, report getDataCount.
                if (geoDataset instanceof ITable) {
                    count = ((ITable) geoDataset).count(null);
                } else {
                    count = geoDataset.getDataCount();
                }
                long size = geoDataset.getDataSize();
                DsStatistic dsStatistic = new DsStatistic();
                dsStatistic.setId(GeoDatasetUtil.getGeoDatasetId(dataSourceDTO.getKey(), geoDataset));
                dsStatistic.setDsKey(dataSourceDTO.getKey());
                dsStatistic.setName(geoDataset.getName());
                dsStatistic.setType(GeoDatasetUtil.convertDatasetType(geoDataset.getType()).getValue());
                dsStatistic.setDataCount(count);
                dsStatistic.setDataSize(size);
                dsStatistic.setUpdateTime(new Date());
                statisticDao.deleteByPrimaryKey(dsStatistic.getId());
                statisticDao.insert(dsStatistic);
                return dsStatistic;
        }
        return null;
    }

    /**
     * An empty dataset list returns before the geodatabase is opened, so no connection is made.
     */
    private void statDatumDatabase(DatumDatabaseDTO dataSourceDTO) {
        List<SimpleDatasetDTO> datasetDTOS = datumDatabaseService.listDatasets(dataSourceDTO);
        if (datasetDTOS.size() == 0) {
            return;
        }
        IFeatureWorkspace featureWorkspace = GeoDatabaseUtil.openGeoDatabase(dataSourceDTO.getGeoDatabase());
        try {
            for (SimpleDatasetDTO datasetDTO : datasetDTOS) {
                try {
                    statDatumDataset(dataSourceDTO, featureWorkspace, datasetDTO.getId());
                } catch (Exception e) {
                    log.error(dataSourceDTO.getName() + "->" + datasetDTO.getFullName() + " 统计失败", e);
                }
            }
        } finally {
            featureWorkspace.close();
        }
    }

    /**
     * Maps the datum dataset id to its geodataset id to find the table to query. For a mosaic
     * dataset with short name "roads", the query targets GWMD_roads_CAT. The row is stored under
     * the datum dataset id, always with type DatumDataset, whatever the underlying type.
     */
    private DsStatistic statDatumDataset(DatumDatabaseDTO dataSourceDTO, IFeatureWorkspace featureWorkspace, String datasetId) {
        String geoDatasetId = datumDatabaseService.getGeoDatasetId(datasetId);
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(geoDatasetId);
        String datasetName = nameInfo.getName();
        if (nameInfo.getType() == DatasetTypeEnum.MosaicDataset.getValue()) {
            // 镶嵌数据集统计对应的 GWMD_..._CAT 表
            datasetName = "GWMD_" + nameInfo.getShortName() + "_CAT";
        }

        long count = 0;
        long size = 0;
        // The table name is concatenated straight into the SQL, so it must be a valid identifier
        // in the geodatabase.
        String sqlCount = "select count(*) from " + datasetName;
        Object valueCount = featureWorkspace.queryScalar(sqlCount);
        if (valueCount != null) {
            // A null scalar, as SQL SUM returns over an empty table, leaves the value at 0;
            // otherwise its text must parse as a whole number or parseLong throws.
            count = Long.parseLong(valueCount.toString());
        }

        String sqlSize = "select sum(F_DATASIZE) from " + datasetName;
        Object valueSize = featureWorkspace.queryScalar(sqlSize);
        if (valueSize != null) {
            size = Long.parseLong(valueSize.toString());
        }
        DsStatistic dsStatistic = new DsStatistic();
        dsStatistic.setId(datasetId);
        dsStatistic.setDsKey(dataSourceDTO.getKey());
        dsStatistic.setName(datasetName);
        dsStatistic.setType(DatasetTypeEnum.DatumDataset.getValue());
        dsStatistic.setDataCount(count);
        dsStatistic.setDataSize(size);
        dsStatistic.setUpdateTime(new Date());
        statisticDao.deleteByPrimaryKey(dsStatistic.getId());
        statisticDao.insert(dsStatistic);
        return dsStatistic;
    }

    private void statTileDatabase(DataSourceDTO dataSourceDTO) {
        List<SimpleDatasetDTO> datasetDTOS = tileDatabaseService.listDatasets(dataSourceDTO);
        // An empty dataset list returns before the tile source is opened; below, a failing dataset
        // is logged and skipped.
        if (datasetDTOS.size() == 0) {
            return;
        }
        ITileDataSource tileDataSource = tileDatabaseService.openTileDataSource(dataSourceDTO);
        try {
            for (SimpleDatasetDTO datasetDTO : datasetDTOS) {
                try {
                    statTileDataset(tileDataSource, datasetDTO.getId());
                } catch (Exception e) {
                    log.error(dataSourceDTO.getName() + "->" + datasetDTO.getFullName() + " 统计失败", e);
                }
            }
        } finally {
            if (tileDataSource != null) {
                tileDataSource.close();
            }
        }
    }

    /**
     * The dataset name, key and type all come from the id. If the tile source has no dataset by
     * that name, null is returned and nothing is stored.
     */
    private DsStatistic statTileDataset(ITileDataSource tileDataSource, String datasetId) {
        DatasetNameInfo nameInfo = DatasetUtil.getDatasetNameInfo(datasetId);
        ITileDataset tileDataset = tileDataSource.getDataset(nameInfo.getName());
        if (tileDataset == null) {
            return null;
        }
        // 总大小、总数量
        long count = tileDataset.getDataCount();
        long size = tileDataset.getDataSize();
        DsStatistic dsStatistic = new DsStatistic();
        dsStatistic.setId(datasetId);
        dsStatistic.setDsKey(nameInfo.getDsKey());
        dsStatistic.setName(nameInfo.getName());
        dsStatistic.setType(nameInfo.getType());
        dsStatistic.setDataCount(count);
        dsStatistic.setDataSize(size);
        dsStatistic.setUpdateTime(new Date());
        statisticDao.deleteByPrimaryKey(dsStatistic.getId());
        statisticDao.insert(dsStatistic);
        return dsStatistic;
    }
}
