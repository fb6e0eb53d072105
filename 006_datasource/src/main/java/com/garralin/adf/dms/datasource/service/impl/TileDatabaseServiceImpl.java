/*
 * Manages tile datasets across two kinds of store. A data source whose key is "tile" holds
 * file-based tile sets, either an ArcGIS cache directory or an MBTiles file, registered as DsTile
 * rows through the DAO. Any other key is opened as a live tile data source, and MongoDB is the one
 * type openTileDataSource accepts. Public methods pick the branch with isFileTile, open a
 * connected ITileDataSource through openTileDataSource or getTileFileSource, and close it in a
 * finally block once done. Results are mapped into DTOs by the convert helpers, then given
 * metadata from DataSourceManager.
 */
package com.garralin.adf.dms.datasource.service.impl;

import com.garralin.adf.dms.common.dto.ExtentDTO;
import com.garralin.adf.dms.common.util.FileUtil;
import com.garralin.adf.dms.common.util.ListUtil;
import com.garralin.adf.dms.common.util.StringUtil;
import com.garralin.adf.dms.config.service.SysLogService;
import com.garralin.adf.dms.datasource.constant.DataSourceTypeEnum;
import com.garralin.adf.dms.datasource.constant.DataStoreTypeEnum;
import com.garralin.adf.dms.datasource.constant.DatasetTypeEnum;
import com.garralin.adf.dms.datasource.constant.LogEventIdConstants;
import com.garralin.adf.dms.datasource.constant.TileFileSourceFormatEnum;
import com.garralin.adf.dms.datasource.dao.DsTileDao;
import com.garralin.adf.dms.datasource.dto.DatasetNameInfo;
import com.garralin.adf.dms.datasource.dto.DatasetPageList;
import com.garralin.adf.dms.datasource.dto.SimpleDatasetDTO;
import com.garralin.adf.dms.datasource.dto.create.TileDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.create.TileDatasetEditDTO;
import com.garralin.adf.dms.datasource.dto.create.TileFileDatasetCreateDTO;
import com.garralin.adf.dms.datasource.dto.dataset.TileDatasetDTO;
import com.garralin.adf.dms.datasource.dto.datasource.DataSourceDTO;
import com.garralin.adf.dms.datasource.dto.datasource.TileFileDataSourceDTO;
import com.garralin.adf.dms.datasource.entity.DsTile;
import com.garralin.adf.dms.datasource.manager.DataSourceManager;
import com.garralin.adf.dms.datasource.service.GeoServerEngineService;
import com.garralin.adf.dms.datasource.service.TileDatabaseService;
import com.garralin.adf.dms.datasource.util.DatasetUtil;
import com.garralin.adf.gis.basic.geometry.ISpatialReferenceSystem;
import com.garralin.adf.gis.basic.geometry.SpatialReferenceSystemFunc;
import com.garralin.adf.gis.tile.ITileDataSource;
import com.garralin.adf.gis.tile.ITileDataset;
import com.garralin.adf.gis.tile.TileMeta;
import com.garralin.adf.gis.tile.TileType;
import com.garralin.adf.gis.tile.arcgis.ArcGISTileDataSource;
import com.garralin.adf.gis.tile.mbtiles.MBTilesTileDataSource;
import com.garralin.adf.gis.tile.meta.SpatialReference;
import com.garralin.adf.gis.tile.meta.TileSchema;
import com.garralin.adf.gis.tile.mongo.MongoTileDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class TileDatabaseServiceImpl implements TileDatabaseService {
    private static final Logger log = LoggerFactory.getLogger(TileDatabaseServiceImpl.class);

    /**
     * Resolves data source details by key, lists registered sources and fills dataset metadata
     * into the DTOs built here.
     */
    @Resource
    private DataSourceManager dataSourceManager;
    /**
     * Used on deletion to remove services tied to a dataset id.
     */
    @Resource
    private GeoServerEngineService geoServerEngineService;
    /**
     * Records log entries when datasets are created, added, deleted, or edited in a database-held
     * source.
     */
    @Resource
    private SysLogService sysLogService;
    /**
     * Persists the DsTile rows that register file-based tile sets under the "tile" key.
     */
    @Resource
    private DsTileDao dsTileDao;

    @Override
    public boolean testConnect(DataSourceDTO dataSourceDTO) {
        // ElasticSearch sources are reported reachable without opening anything, because
        // openTileDataSource accepts only MongoDB and would reject this type.
        if(dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.ElasticSearch.getValue()) {
            return true;
        }

        // openTileDataSource throws on a failed connect or an unsupported type, so getting past it
        // means a live connection. The source is closed right away because only reachability is
        // checked.
        ITileDataSource tileDataSource = openTileDataSource(dataSourceDTO);
        Assert.notNull(tileDataSource, "数据源连接失败！");
        //断开数据源
        tileDataSource.close();
        return true;
    }

    @Override
    public List<String> listAllDatabaseNames(DataSourceDTO dataSource) {
        // Only MongoDB can enumerate databases. A failed connect throws, but an error while
        // reading names is logged and yields an empty list, so callers see the same result for an
        // empty server and a read error.
        if(dataSource.getDataSourceType() == DataSourceTypeEnum.MongoDB.getValue()) {
            MongoTileDataSource tileDataSource = new MongoTileDataSource(dataSource.getUrl(), dataSource.getUserName(), dataSource.getPassword());
            if (!tileDataSource.connect()) {
                throw new RuntimeException("数据源连接失败！");
            }
            try {
                return tileDataSource.listDatabaseNames();
            } catch (Exception e) {
                log.error("数据库列表读取失败", e);
                return new ArrayList<>();
            } finally {
                tileDataSource.close();
            }
        }
        else {
            throw new UnsupportedOperationException("不支持的类型：" + dataSource.getDataSourceType());
        }
    }

    @Override
    public List<DataSourceDTO> listDatabase(List<DataSourceTypeEnum> sourceTypes, String keyword) {
        // Restricts the lookup to the NoSQL database store type and leaves filtering by source
        // type and keyword to DataSourceManager.
        List<DataSourceDTO> list = dataSourceManager.listDataSource(
                Collections.singletonList(DataStoreTypeEnum.NoSQLDatabase),
                sourceTypes,
                keyword);
        return list;
    }

    @Override
    public List<DataSourceDTO> listDatabase(List<DataSourceTypeEnum> sourceTypes, String keyword, String category) {
        // Same as the two-argument form, with a category filter passed through to
        // DataSourceManager.
        List<DataSourceDTO> list = dataSourceManager.listDataSource(
                Collections.singletonList(DataStoreTypeEnum.NoSQLDatabase),
                sourceTypes,
                keyword,
                category);
        return list;
    }

    @Override
    public List<SimpleDatasetDTO> listDatasets(DataSourceDTO dataSourceDTO) {
        List<SimpleDatasetDTO> datasetDTOS = new ArrayList<>();
        // For the file-tile key, every registered DsTile row is listed from the table. Otherwise
        // datasets are read from the opened source itself.
        if(!isFileTile(dataSourceDTO.getKey())) {
            ITileDataSource tileDataSource = openTileDataSource(dataSourceDTO);
            Assert.notNull(tileDataSource, "数据源连接失败！");

            try {
                List<ITileDataset> tileDatasets = tileDataSource.getDatasets();
                for (ITileDataset tileDataset : tileDatasets) {
                    SimpleDatasetDTO datasetDTO = convert2SimpleDTO(dataSourceDTO, tileDataset);
                    datasetDTOS.add(datasetDTO);
                }
            } finally {
                tileDataSource.close();
            }
        }
        else{
            List<DsTile> tiles = dsTileDao.selectAll();
            for(DsTile dsTile : tiles){
                SimpleDatasetDTO datasetDTO = convert2SimpleDTO(dataSourceDTO, dsTile);
                datasetDTOS.add(datasetDTO);
            }
        }

        //填充数据集元数据
        dataSourceManager.fillSimpleDatasetMeta(dataSourceDTO.getKey(), datasetDTOS);

        return datasetDTOS;
    }

    @Override
    public DatasetPageList<SimpleDatasetDTO> listTileDatasets(String key, List<TileType> tileTypes, String keyword, Integer pageIndex, Integer rows) {
        if(!isFileTile(key)) {
            DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(key);
            List<SimpleDatasetDTO> datasetDTOS = new ArrayList<>();
            // Seeded with zero for the raster, terrain and 3D model types, so the returned counts
            // include those types even when nothing matches.
            Map<Integer, Integer> typeCount = new HashMap<>();
            typeCount.put(TileType.RasterTile.getValue(), 0);
            typeCount.put(TileType.TerrainTile.getValue(), 0);
            typeCount.put(TileType.Model3DTile.getValue(), 0);

            ITileDataSource tileDataSource = openTileDataSource(dataSourceDTO);
            Assert.notNull(tileDataSource, "数据源连接失败！");

            try {
                // A null or empty tileTypes list is passed to getDatasets as null rather than as
                // an empty array. Otherwise the list becomes a TileType array.
                List<ITileDataset> tileDatasets = tileDataSource.getDatasets(tileTypes == null || tileTypes.size() == 0 ? null : tileTypes.toArray(new TileType[0]));
                for (ITileDataset tileDataset : tileDatasets) {
                    // The keyword match is a case-sensitive substring test on the dataset name. A
                    // null, empty or whitespace-only keyword keeps every dataset.
                    if (StringUtil.isEmptyOrWhiteSpace(keyword) || tileDataset.getName().contains(keyword)) {
                        SimpleDatasetDTO datasetDTO = convert2SimpleDTO(dataSourceDTO, tileDataset);
                        datasetDTOS.add(datasetDTO);
                        // Counts each match under its tile type value, starting at 1 for a type
                        // not seeded above. For example, two raster matches and one terrain match
                        // give raster 2, terrain 1, model 0.
                        typeCount.put(datasetDTO.getTileType(), typeCount.get(datasetDTO.getTileType()) == null ? 1 : typeCount.get(datasetDTO.getTileType()) + 1);
                    }
                }
            } finally {
                tileDataSource.close();
            }

            //填充数据集元数据
            dataSourceManager.fillSimpleDatasetMeta(dataSourceDTO.getKey(), datasetDTOS);

            // The whole filtered list is handed to DatasetPageList with the page arguments. The
            // type counts attached next are computed over every match, not just one page.
            DatasetPageList<SimpleDatasetDTO> datasetPageList = new DatasetPageList<>(datasetDTOS, pageIndex, rows);
            datasetPageList.setTypeCounts(typeCount);
            return datasetPageList;
        }
        else{
            // File tiles are read from the DsTile table, with no category filter.
            return listFileTileDatasets(tileTypes, keyword, null, pageIndex, rows);
        }
    }

    @Override
    public DatasetPageList<SimpleDatasetDTO> listFileTileDatasets(List<TileType> tileTypes, String keyword, String category, Integer pageIndex, Integer rows) {
        // Details of the fixed "tile" data source are used both to build each DTO and as the key
        // for filling metadata.
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail("tile");
        List<SimpleDatasetDTO> datasetDTOS = new ArrayList<>();
        Map<Integer, Integer> typeCount = new HashMap<>();
        typeCount.put(TileType.RasterTile.getValue(), 0);
        typeCount.put(TileType.TerrainTile.getValue(), 0);
        typeCount.put(TileType.Model3DTile.getValue(), 0);

        // Type, keyword and category filtering happen in the DAO query. As above, an absent or
        // empty type list becomes null instead of an empty list of type values.
        List<DsTile> tiles = dsTileDao.selectByType(tileTypes == null || tileTypes.size() == 0 ? null : ListUtil.convertAll(tileTypes, TileType::getValue), keyword, category);
        for(DsTile dsTile : tiles){
            SimpleDatasetDTO datasetDTO = convert2SimpleDTO(dataSourceDTO, dsTile);
            datasetDTOS.add(datasetDTO);
            // Same counting rule as listTileDatasets, so the zero-seeded types stay in the map.
            typeCount.put(datasetDTO.getTileType(), typeCount.get(datasetDTO.getTileType()) == null ? 1 : typeCount.get(datasetDTO.getTileType()) + 1);
        }

        //填充数据集元数据
        dataSourceManager.fillSimpleDatasetMeta(dataSourceDTO.getKey(), datasetDTOS);

        DatasetPageList<SimpleDatasetDTO> datasetPageList = new DatasetPageList<>(datasetDTOS, pageIndex, rows);
        datasetPageList.setTypeCounts(typeCount);
        return datasetPageList;
    }

    @Override
    public TileDatasetDTO getDatasetDetail(DataSourceDTO dataSourceDTO, String name) {
        // Declared outside the try so the finally block can close whichever source either branch
        // opened. It stays null if a lookup fails before a source is opened.
        ITileDataSource tileDataSource = null;

        try {
            if(isFileTile(dataSourceDTO.getKey())) {
                // File-tile ids are derived from the fixed "tile" key and the dataset name, the
                // same form addFileTileDataset writes.
                String id = DatasetUtil.getDatasetId("tile", DatasetTypeEnum.TileDataset, name);
                DsTile dsTile = dsTileDao.selectByPrimaryKey(id);
                Assert.notNull(dsTile, "数据集不存在！");
                // The caller's DTO is changed in place to describe the file source, taking type,
                // path and credentials from the row. The cast below requires the caller to pass a
                // TileFileDataSourceDTO for the "tile" key.
                dataSourceDTO.setDataSourceType(DataSourceTypeEnum.ShareFolder.getValue());
                dataSourceDTO.setUrl(dsTile.getPath());
                dataSourceDTO.setUserName(dsTile.getUserName());
                dataSourceDTO.setPassword(dsTile.getPassword());
                ((TileFileDataSourceDTO)dataSourceDTO).setTileSourceFormat(dsTile.getSourceFormat());

                // Opens the ArcGIS directory or MBTiles file recorded in the row, then looks up
                // the dataset by the requested name.
                tileDataSource = getTileFileSource(dsTile);
                ITileDataset tileDataset = tileDataSource.getDataset(name);
                Assert.notNull(tileDataset, "数据集不存在！");

                //转出数据集信息
                TileDatasetDTO datasetDTO = convert2DTO(dataSourceDTO, tileDataset);
                // Id, name and alias are overwritten with the registered values, because
                // convert2DTO derives them from the dataset as read from the file source.
                datasetDTO.setId(id);
                datasetDTO.setName(dsTile.getName());
                datasetDTO.setAliasName(dsTile.getAliasName());

                dataSourceManager.setDatasetMeta(datasetDTO);

                // Builds a path-like resource identifier from the data source name, the tile type
                // description and the dataset name as read from the source.
                datasetDTO.setResourceId(String.format("Atlas://数据资源/%s/%s/%s", dataSourceDTO.getName(), tileDataset.getType().getDesc(), tileDataset.getName()));

                return datasetDTO;
            }
            else {
                // Non-file sources are opened from the DTO as given. A missing dataset raises
                // IllegalArgumentException through Assert.
                tileDataSource = openTileDataSource(dataSourceDTO);
                ITileDataset tileDataset = tileDataSource.getDataset(name);
                Assert.notNull(tileDataset, "数据集不存在！");

                //转出数据集信息
                TileDatasetDTO datasetDTO = convert2DTO(dataSourceDTO, tileDataset);

                dataSourceManager.setDatasetMeta(datasetDTO);

                datasetDTO.setResourceId(String.format("Atlas://数据资源/%s/%s/%s", dataSourceDTO.getName(), tileDataset.getType().getDesc(), tileDataset.getName()));

                return datasetDTO;
            }
        } finally {
            if(tileDataSource != null) {
                tileDataSource.close();
            }
        }
    }

    @Override
    public String createTileDataset(TileDatasetCreateDTO tileDatasetCreateDTO) {
        DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(tileDatasetCreateDTO.getDsKey());

        ITileDataSource tileDataSource = openTileDataSource(dataSourceDTO);
        Assert.notNull(tileDataSource, "数据源连接失败！");

        try {
            // 是否已经有该数据集了
            ITileDataset tile = tileDataSource.getDataset(tileDatasetCreateDTO.getName());
            // Fails with IllegalArgumentException when a dataset of this name already exists in
            // the source, before anything is written.
            Assert.isNull(tile, "数据集名称已存在！");

            TileMeta tileMeta = new TileMeta();
            tileMeta.setName(tileDatasetCreateDTO.getName());
            tileMeta.setAliasName(tileDatasetCreateDTO.getAliasName());
            tileMeta.setTileType(TileType.getByValue(tileDatasetCreateDTO.getTileType()));
            // When createSpatialReference returns null for the srid, the meta is created without a
            // tile schema. Otherwise the schema carries both the WKID and the WKT of that system.
            ISpatialReferenceSystem spatialReferenceSystem = SpatialReferenceSystemFunc.createSpatialReference(tileDatasetCreateDTO.getSrid());
            if (spatialReferenceSystem != null) {
                TileSchema tileSchema = new TileSchema();
                SpatialReference spatialReference = new SpatialReference();
                spatialReference.setWkid(spatialReferenceSystem.getSrid());
                spatialReference.setWkt(spatialReferenceSystem.getWkt());
                tileSchema.setSpatialReference(spatialReference);

                tileMeta.setTileSchema(tileSchema);
            }
            ITileDataset tileDataset = tileDataSource.createDataset(tileMeta);
            // Logs only after createDataset returns, so a failed creation leaves no log entry.
            sysLogService.addLog(LogEventIdConstants.Event_TileDataset, String.format("创建%s：%s > %s", tileDataset.getType().getDesc(), dataSourceDTO.getName(), tileDataset.getName()));

            // The returned id uses the requested data source key and name, not values read back
            // from the created dataset.
            return DatasetUtil.getDatasetId(tileDatasetCreateDTO.getDsKey(), DatasetTypeEnum.TileDataset, tileDatasetCreateDTO.getName());
        } finally {
            tileDataSource.close();
        }
    }

    @Override
    public void updateTileDataset(TileDatasetEditDTO tileDatasetEditDTO) {
        // The dataset id is split into its data source key and name. The key decides the branch
        // and the name picks the dataset to edit.
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(tileDatasetEditDTO.getId());
        if(isFileTile(datasetNameInfo.getDsKey())){
            // For file tiles only the alias changes. The selective update writes the row located
            // by its id, and this branch records no log entry.
            DsTile dsTile = dsTileDao.selectByPrimaryKey(tileDatasetEditDTO.getId());
            Assert.notNull(dsTile, "数据集不存在！");
            dsTile.setId(tileDatasetEditDTO.getId());
            dsTile.setAliasName(tileDatasetEditDTO.getAliasName());
            dsTileDao.updateByPrimaryKeySelective(dsTile);
        }
        else {
            DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(datasetNameInfo.getDsKey());

            ITileDataSource tileDataSource = openTileDataSource(dataSourceDTO);
            Assert.notNull(tileDataSource, "数据源连接失败！");

            try {
                // 是否已经有该数据集了
                ITileDataset tileDataset = tileDataSource.getDataset(datasetNameInfo.getName());
                Assert.notNull(tileDataset, "数据集不存在！");

                // The current meta is read back and edited, so fields other than alias and extent
                // keep their stored values.
                TileMeta tileMeta = tileDataset.getTileMeta();
                tileMeta.setAliasName(tileDatasetEditDTO.getAliasName());
                // The extent is replaced only when one is supplied, and then all four bounds are
                // copied from it.
                if (tileDatasetEditDTO.getExtent() != null) {
                    ExtentDTO extentDTO = tileDatasetEditDTO.getExtent();
                    tileMeta.setXmin(extentDTO.getXmin());
                    tileMeta.setXmax(extentDTO.getXmax());
                    tileMeta.setYmax(extentDTO.getYmax());
                    tileMeta.setYmin(extentDTO.getYmin());
                }
                tileDataset.updateTileMeta(tileMeta);
                sysLogService.addLog(LogEventIdConstants.Event_TileDataset, String.format("修改瓦片数据集：%s > %s", dataSourceDTO.getName(), tileDataset.getName()));
            } finally {
                tileDataSource.close();
            }
        }
    }

    @Override
    public void deleteTileDataset(String id) {
        DatasetNameInfo datasetNameInfo = DatasetUtil.getDatasetNameInfo(id);
        // File tiles are removed by deleting their registration row. This branch does not touch
        // the tile files at the stored path.
        if(isFileTile(datasetNameInfo.getDsKey())) {
            dsTileDao.deleteByPrimaryKey(id);
            // Services tied to the dataset id are removed after the row is deleted.
            geoServerEngineService.deleteRelateService(id);
            sysLogService.addLog(LogEventIdConstants.Event_TileDataset, String.format("删除文件瓦片数据集：%s", datasetNameInfo.getName()));
        }
        else{
            DataSourceDTO dataSourceDTO = dataSourceManager.getDataSourceDetail(datasetNameInfo.getDsKey());

            ITileDataSource tileDataSource = openTileDataSource(dataSourceDTO);
            Assert.notNull(tileDataSource, "数据源连接失败！");

            try {
                // The dataset is deleted from the source first. If that throws, the related
                // services and the log entry are left as they were.
                tileDataSource.deleteDataset(datasetNameInfo.getName());
                geoServerEngineService.deleteRelateService(id);
                sysLogService.addLog(LogEventIdConstants.Event_TileDataset, String.format("删除瓦片数据集：%s > %s", dataSourceDTO.getName(), datasetNameInfo.getName()));
            } finally {
                tileDataSource.close();
            }
        }
    }

    @Override
    public boolean testFileTileDataset(TileFileDatasetCreateDTO tile) {
        //测试能否连接目录
        ITileDataSource tileDataSource = null;
        try {
            // A transient row carries just the format, path and credentials needed to open the
            // source. Nothing is saved.
            DsTile dsTile = new DsTile();
            dsTile.setSourceFormat(tile.getSourceFormat());
            dsTile.setPath(tile.getPath());
            dsTile.setUserName(tile.getUserName());
            dsTile.setPassword(tile.getPassword());
            tileDataSource = getTileFileSource(dsTile);
            // getTileFileSource throws when the path is missing or the connection fails, and a
            // null dataset here is turned into an exception. So this method either returns true or
            // throws, never returns false.
            ITileDataset tileDataset = tileDataSource.getDataset("");
            if (tileDataset == null) {
                throw new RuntimeException(tile.getPath() + "瓦片数据集不存在");
            }
            return true;
        }finally {
            if(tileDataSource != null){
                tileDataSource.close();
            }
        }
    }

    @Override
    public TileDatasetDTO addFileTileDataset(TileFileDatasetCreateDTO tile) {
        // Name, source format and path must be set. User name, password and category are optional
        // and copied as given.
        Assert.notNull(tile.getName(),"未设置数据集名称");
        Assert.notNull(tile.getSourceFormat(),"未设置瓦片数据源类型");
        Assert.notNull(tile.getPath(),"未设置瓦片数据源路径");

        //测试能否连接目录
        ITileDataSource tileDataSource = null;
        try {
            DsTile dsTile = new DsTile();
            dsTile.setSourceFormat(tile.getSourceFormat());
            dsTile.setPath(tile.getPath());
            dsTile.setUserName(tile.getUserName());
            dsTile.setPassword(tile.getPassword());
            dsTile.setCategory(tile.getCategory());
            // The source is opened and probed before the name check, so an unreachable path fails
            // before a duplicate name is reported.
            tileDataSource = getTileFileSource(dsTile);
            ITileDataset tileDataset = tileDataSource.getDataset("");
            if (tileDataset == null) {
                throw new RuntimeException(tile.getPath() + "瓦片数据集不存在");
            }

            // The tile type stored in the row comes from the meta of the opened dataset, not from
            // the request.
            TileMeta tileMeta = tileDataset.getTileMeta();

            // An existing row found by this name lookup aborts the add before any insert.
            DsTile temp = dsTileDao.selectByName(tile.getName());
            if(temp != null) {
                throw new RuntimeException("瓦片数据集名称[" + tile.getName() + "]已存在");
            }

            // The id is built from the fixed "tile" key and the name, the same form
            // getDatasetDetail rebuilds to find the row.
            dsTile.setId(DatasetUtil.getDatasetId("tile", DatasetTypeEnum.TileDataset, tile.getName()));
            dsTile.setName(tile.getName());
            // The alias starts out equal to the name, and updateTileDataset can change it later.
            dsTile.setAliasName(tile.getName());
            dsTile.setTileType(tileMeta.getTileType().getValue());

            dsTileDao.insert(dsTile);
            sysLogService.addLog(LogEventIdConstants.Event_TileDataset, String.format("添加文件瓦片数据集：%s > %s", tile.getPath(), dsTile.getName()));

            // A minimal data source DTO is built for the conversion, with only the "tile" key, the
            // store type and the source format set.
            TileFileDataSourceDTO dataSourceDTO = new TileFileDataSourceDTO();
            dataSourceDTO.setKey("tile");
            dataSourceDTO.setDataStoreType(DataStoreTypeEnum.TileFileSource.getValue());
            dataSourceDTO.setTileSourceFormat(tile.getSourceFormat());
            TileDatasetDTO datasetDTO = convert2DTO(dataSourceDTO, tileDataset);
            datasetDTO.setId(dsTile.getId());
            datasetDTO.setName(dsTile.getName());
            datasetDTO.setAliasName(dsTile.getAliasName());

            return datasetDTO;
        } finally {
            if(tileDataSource != null){
                tileDataSource.close();
            }
        }
    }

    /**
     * The returned source is already connected and the caller must close it. A failed connect
     * throws, and any type other than MongoDB raises UnsupportedOperationException, so this never
     * returns null.
     */
    @Override
    public ITileDataSource openTileDataSource(DataSourceDTO dataSourceDTO) {
        //根据数据源类型打开数据源
        if(dataSourceDTO.getDataSourceType() == DataSourceTypeEnum.MongoDB.getValue()) {
            MongoTileDataSource tileDataSource = new MongoTileDataSource(dataSourceDTO.getUrl(), dataSourceDTO.getUserName(), dataSourceDTO.getPassword());
            if (!tileDataSource.connect()) {
                throw new RuntimeException("数据源连接失败");
            }
            return tileDataSource;
        }
        else{
            throw new UnsupportedOperationException("不支持的类型：" + dataSourceDTO.getDataSourceType());
        }
    }

    /**
     * Builds a list entry for a dataset read from a live source. The id is derived from the data
     * source key and the dataset name, and the full name equals the name.
     */
    private SimpleDatasetDTO convert2SimpleDTO(DataSourceDTO dataSourceDTO, ITileDataset tileDataset){
        SimpleDatasetDTO datasetDTO = new SimpleDatasetDTO();
        datasetDTO.setId(DatasetUtil.getDatasetId(dataSourceDTO.getKey(), DatasetTypeEnum.TileDataset, tileDataset.getName()));
        datasetDTO.setName(tileDataset.getName());
        datasetDTO.setFullName(tileDataset.getName());
        datasetDTO.setAliasName(tileDataset.getAliasName());
        datasetDTO.setType(DatasetTypeEnum.TileDataset.getValue());
        datasetDTO.setTileType(tileDataset.getType().getValue());

        return datasetDTO;
    }

    /**
     * Builds a list entry from a registered file-tile row, keeping the id stored in the row
     * instead of deriving one. The data source argument is not read.
     */
    private SimpleDatasetDTO convert2SimpleDTO(DataSourceDTO dataSourceDTO, DsTile dsTile){
        SimpleDatasetDTO datasetDTO = new SimpleDatasetDTO();
        datasetDTO.setId(dsTile.getId());
        datasetDTO.setName(dsTile.getName());
        datasetDTO.setFullName(dsTile.getName());
        datasetDTO.setAliasName(dsTile.getAliasName());
        datasetDTO.setType(DatasetTypeEnum.TileDataset.getValue());
        datasetDTO.setTileType(dsTile.getTileType());

        return datasetDTO;
    }

    /**
     * Builds the detail DTO from the dataset and its tile meta, including schema and levels, and
     * links the given data source DTO.
     */
    private TileDatasetDTO convert2DTO(DataSourceDTO dataSourceDTO, ITileDataset tileDataset) {
        TileDatasetDTO datasetDTO = new TileDatasetDTO();
        datasetDTO.setDataSource(dataSourceDTO);
        datasetDTO.setId(DatasetUtil.getDatasetId(dataSourceDTO.getKey(), DatasetTypeEnum.TileDataset, tileDataset.getName()));
        datasetDTO.setName(tileDataset.getName());
        datasetDTO.setFullName(tileDataset.getName());
        datasetDTO.setAliasName(tileDataset.getAliasName());
        datasetDTO.setType(DatasetTypeEnum.TileDataset.getValue());
        datasetDTO.setTypeDesc(DatasetTypeEnum.TileDataset.getDesc());
        datasetDTO.setTileSchema(tileDataset.getTileMeta().getTileSchema());
        datasetDTO.setLevels(tileDataset.getTileMeta().getLevels());
        datasetDTO.setTileType(tileDataset.getType().getValue());

        // An extent is attached only when xmin is set. The other three bounds are copied as they
        // are, even if null.
        if(tileDataset.getTileMeta().getXmin() != null) {
            ExtentDTO extentDTO = new ExtentDTO();
            datasetDTO.setExtent(extentDTO);
            extentDTO.setXmin(tileDataset.getTileMeta().getXmin());
            extentDTO.setXmax(tileDataset.getTileMeta().getXmax());
            extentDTO.setYmin(tileDataset.getTileMeta().getYmin());
            extentDTO.setYmax(tileDataset.getTileMeta().getYmax());
        }

        return datasetDTO;
    }

    /**
     * A null key yields false, so it is treated as a non-file source.
     */
    private boolean isFileTile(String dsKey){
        return "tile".equals(dsKey);
    }

    private ITileDataSource getTileFileSource(DsTile tile){
        ITileDataSource tileDataSource;
        // The stored format value picks the reader. ArcGIS expects an existing directory, MbTiles
        // expects an existing file, and any other format is rejected.
        TileFileSourceFormatEnum fileFortmatEnum = TileFileSourceFormatEnum.getByValue(tile.getSourceFormat());
        switch (fileFortmatEnum){
            case ArcGIS:
                if (!FileUtil.isDirExsit(tile.getPath())) {
                    // Logs the missing path before throwing, because the exception message does
                    // not include it.
                    log.error(tile.getPath());
                    throw new RuntimeException("瓦片路径不存在");
                }
                tileDataSource = new ArcGISTileDataSource(tile.getPath());
                break;
            case MbTiles:
                if (!FileUtil.isFileExsit(tile.getPath())) {
                    log.error(tile.getPath());
                    throw new RuntimeException("瓦片文件不存在");
                }
                tileDataSource = new MBTilesTileDataSource(tile.getPath());
                break;
            default:
                throw new RuntimeException("不支持的瓦片数据源类型：" + fileFortmatEnum);
        }
        // The returned source is connected and the caller must close it. A failed connect throws,
        // with the path in the message.
        if (!tileDataSource.connect()) {
            throw new RuntimeException(tile.getPath() + "连接失败");
        }
        return tileDataSource;
    }
}
